package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

/**
 * stsc: an empty sample-to-chunk table.
 */
public class SampleToChunkBox extends EmptyTableBox {

    public SampleToChunkBox(int version) {
        super("stsc", version);
    }
}
