package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;

/**
 * moov: the movie header, the tracks, then the movie extends box that announces fragments.
 */
public class MovieBox extends ContainerBox {

    public MovieBox(MovieHeaderBox header, MovieExtendsBox extendsBox, TrackBox firstTrack, TrackBox secondTrack) {
        super("moov", header, firstTrack, secondTrack, extendsBox);
    }
}
