package com.nordara.media.muxer;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;

import java.nio.ByteBuffer;

/**
 * Receives packets from the encoder for muxing, and the finished container chunks for storage.
 */
public interface IDataPipeline {
    public void transportPacket(AbstractFLVPacket flvPacket);
    public void onChunkCreation(ByteBuffer buffer);
}
