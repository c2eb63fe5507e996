package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.Box;
import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataInformationBox;

/**
 * minf: the media's own header (smhd for sound, vmhd for video), data references and sample
 * table.
 */
public class MediaInformationBox extends ContainerBox {

    public MediaInformationBox(Box mediaHeader, DataInformationBox dataInformation, SampleTableBox sampleTable) {
        super("minf", mediaHeader, dataInformation, sampleTable);
    }
}
