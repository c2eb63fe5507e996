package com.nordara.storm.streaming.pipeline.buffer;

import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * RTMP buffer: like WSWriterBuffer, every frame is encoded by the owner's connection draft when
 * it is added, so the queue only holds wire-ready bytes in the order they were added.
 */
public class RTMPWriterBuffer {
    private final IOutputPipeline owner;
    private final BlockingQueue<ByteBuffer> packetCache = new LinkedBlockingQueue<ByteBuffer>();

    public RTMPWriterBuffer(IOutputPipeline owner) {
        this.owner = owner;
    }

    public boolean add(IRTMPFrame frame) {
        return packetCache.add(owner.getSocketConnection().getDraft().createBinaryFrame(frame));
    }

    /**
     * Returns null when the queue is empty instead of waiting.
     */
    public ByteBuffer pool() {
        return packetCache.poll();
    }
}
