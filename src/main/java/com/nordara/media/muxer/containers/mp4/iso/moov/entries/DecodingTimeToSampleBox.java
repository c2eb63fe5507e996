package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

/**
 * stts: an empty decoding-time-to-sample table.
 */
public class DecodingTimeToSampleBox extends EmptyTableBox {

    public DecodingTimeToSampleBox(int version) {
        super("stts", version);
    }
}
