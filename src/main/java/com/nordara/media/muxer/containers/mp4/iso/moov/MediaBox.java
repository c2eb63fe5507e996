package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;

/**
 * mdia: media header, handler and media information of one track.
 */
public class MediaBox extends ContainerBox {

    public MediaBox(MediaHeaderBox header, HandlerReferenceBox handler, MediaInformationBox information) {
        super("mdia", header, handler, information);
    }
}
