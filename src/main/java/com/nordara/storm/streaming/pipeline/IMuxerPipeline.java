package com.nordara.storm.streaming.pipeline;

import java.nio.ByteBuffer;

/**
 * Receives what MP4Muxer builds: first the init segment (ftyp and moov), then one buffer per
 * moof/mdat fragment, each at position 0.
 */
public interface IMuxerPipeline {

    void onPacketCreation(ByteBuffer buffer);
}
