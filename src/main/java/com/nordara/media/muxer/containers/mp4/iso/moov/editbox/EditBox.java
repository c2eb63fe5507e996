package com.nordara.media.muxer.containers.mp4.iso.moov.editbox;

import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;

/**
 * edts: holds the track's edit list.
 */
public class EditBox extends ContainerBox {

    public EditBox(EditListBox editList) {
        super("edts", editList);
    }
}
