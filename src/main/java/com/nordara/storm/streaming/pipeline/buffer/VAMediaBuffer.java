package com.nordara.storm.streaming.pipeline.buffer;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The audio and video packets waiting for an output pipeline, in arrival order. The owner's
 * HarnessWriter takes them out. A capacity of 0 means no limit; a full buffer drops the oldest
 * packet.
 */
public class VAMediaBuffer {
    private final IOutputPipeline owner;
    private volatile BlockingQueue<IMediaPacket> packets;

    public VAMediaBuffer(IOutputPipeline owner, int capacity) {
        this.owner = owner;
        this.packets = capacity > 0 ? new LinkedBlockingQueue<>(capacity) : new LinkedBlockingQueue<>();
    }

    public void add(IMediaPacket packet) {
        BlockingQueue<IMediaPacket> queue = packets;
        if (queue != null) {
            while (!queue.offer(packet)) {
                queue.poll();
            }
        }
    }

    /**
     * The next packet, waiting up to the timeout; null when none came or the buffer is destroyed.
     */
    public IMediaPacket poll(long timeout, TimeUnit unit) throws InterruptedException {
        BlockingQueue<IMediaPacket> queue = packets;
        return queue == null ? null : queue.poll(timeout, unit);
    }

    public void clear() {
        BlockingQueue<IMediaPacket> queue = packets;
        if (queue != null) {
            queue.clear();
        }
    }

    /**
     * Drops the packets and the queue; later packets are ignored.
     */
    public void destory() {
        clear();
        packets = null;
    }
}
