/*
 * Builds mvex with the mehd first and the trex boxes after it, in argument order, one per track.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.Box;
import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * mvex: the fragment duration header, then one trex per track.
 */
public class MovieExtendsBox extends ContainerBox {

    public MovieExtendsBox(MediaExtendsHeaderBox header, TrackExtendsBox... trackExtends) {
        super("mvex", children(header, trackExtends));
    }

    /**
     * Calling the constructor with no trex arguments is accepted and gives an mvex that holds only
     * the mehd.
     */
    private static List<Box> children(MediaExtendsHeaderBox header, TrackExtendsBox[] trackExtends) {
        List<Box> children = new ArrayList<>();
        children.add(header);
        children.addAll(Arrays.asList(trackExtends));
        return children;
    }
}
