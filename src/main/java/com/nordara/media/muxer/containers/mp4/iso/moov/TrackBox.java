package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditBox;

/**
 * trak: track header, edit list and media of one track.
 */
public class TrackBox extends ContainerBox {

    public TrackBox(TrackHeaderBox header, EditBox editBox, MediaBox media) {
        super("trak", header, editBox, media);
    }
}
