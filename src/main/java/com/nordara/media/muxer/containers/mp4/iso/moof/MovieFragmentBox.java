/*
 * Assembles a moof from one mfhd and the given traf boxes, with the header first and the track
 * fragments after it in list order.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof;

import com.nordara.media.muxer.containers.mp4.iso.Box;
import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentBox;

import java.util.ArrayList;
import java.util.List;

/**
 * moof: the fragment header, then one traf per track present in the fragment.
 */
public class MovieFragmentBox extends ContainerBox {

    public MovieFragmentBox(MovieFragmentHeaderBox header, List<TrackFragmentBox> trackFragments) {
        super("moof", children(header, trackFragments));
    }

    /**
     * An empty track-fragment list is accepted and yields a moof holding only the mfhd, 24 bytes
     * in all.
     */
    private static List<Box> children(MovieFragmentHeaderBox header, List<TrackFragmentBox> trackFragments) {
        List<Box> children = new ArrayList<>();
        children.add(header);
        children.addAll(trackFragments);
        return children;
    }
}
