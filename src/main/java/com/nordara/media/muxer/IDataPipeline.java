package com.nordara.media.muxer;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.storm.streaming.pipeline.IMuxerPipeline;

import java.nio.ByteBuffer;

/**
 * Receives packets from the encoder for muxing, and the finished container chunks for storage.
 * As an MP4Muxer client, the muxer's buffers arrive as chunks.
 */
public interface IDataPipeline extends IMuxerPipeline {
    public void transportPacket(AbstractFLVPacket flvPacket);
    public void onChunkCreation(ByteBuffer buffer);

    @Override
    default void onPacketCreation(ByteBuffer buffer) {
        onChunkCreation(buffer);
    }
}
