package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

/**
 * stco: an empty chunk-offset table.
 */
public class ChunkOffsetBox extends EmptyTableBox {

    public ChunkOffsetBox(int version) {
        super("stco", version);
    }
}
