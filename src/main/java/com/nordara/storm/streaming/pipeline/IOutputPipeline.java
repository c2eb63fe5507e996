package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.pipeline.harness.HarnessType;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * A pipeline that takes a stream out (to a viewer, another server or a file) in two stages, both
 * driven by a HarnessWriter: media packets from its buffer become output data through
 * createVideoPacket/createAudioPacket, and the output queue goes out through sendPacket.
 */
public interface IOutputPipeline extends ITransportPipeline {
    void pause();

    void play();

    HarnessType getHarnessType();

    IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException;

    void createVideoPacket(IVideoPacket videoPacket);

    void createAudioPacket(IAudioPacket audioPacket);

    /**
     * The next piece of output data, or null when none waits.
     */
    ByteBuffer getPacketFromQueue();

    void sendPacket(ByteBuffer buffer);
}
