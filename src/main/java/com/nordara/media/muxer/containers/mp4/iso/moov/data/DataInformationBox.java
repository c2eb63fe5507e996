/*
 * Builds a dinf container box whose only child is the given data reference box.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.data;

import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;

/**
 * dinf: holds the data reference box.
 */
public class DataInformationBox extends ContainerBox {

    public DataInformationBox(DataReferenceBox dataReference) {
        super("dinf", dataReference);
    }
}
