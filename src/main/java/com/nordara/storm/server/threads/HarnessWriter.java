package com.nordara.storm.server.threads;

import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Drains an output pipeline on a sender pool thread: media packets from its buffer become output
 * data (createVideoPacket/createAudioPacket), and its output queue goes to the socket
 * (sendPacket). It stops when both are empty. Producers start it with setRunning() and execute()
 * only while isRunning() is false; after clearing the flag the writer looks once more, so a
 * packet added just before is never left behind. run() is synchronized, so a run started in that
 * moment waits until this one has ended and packets keep their order.
 */
public final class HarnessWriter implements Runnable {
    private volatile IOutputPipeline harness;
    private volatile boolean isRunning = false;
    private volatile boolean isDeleted = false;

    public HarnessWriter(IOutputPipeline harness) {
        this.harness = harness;
    }

    @Override
    public synchronized void run() {
        ThreadPoolManager.getSenderThreads().increment();
        try {
            while (true) {
                boolean didWork = drain();
                if (didWork) {
                    continue;
                }
                isRunning = false;
                // a producer may have added a packet after the last look but before the flag
                // was cleared; it saw the writer running and did not start it
                if (!drain()) {
                    break;
                }
                isRunning = true;
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("HarnessWriter Exception: ", e);
        } finally {
            isRunning = false;
            ThreadPoolManager.getSenderThreads().decrement();
        }
        if (isDeleted) {
            harness = null;
        }
    }

    /**
     * One pass over both stages; true when anything was processed.
     */
    private boolean drain() throws InterruptedException {
        IOutputPipeline pipeline = harness;
        if (pipeline == null || isDeleted) {
            return false;
        }
        boolean didWork = false;
        IMediaPacket packet = pipeline.getMediaPacketFromBuffer(0, TimeUnit.MILLISECONDS);
        while (packet != null) {
            didWork = true;
            switch (packet.getPacketType()) {
                case VIDEO_PACKET:
                    pipeline.createVideoPacket((IVideoPacket) packet);
                    break;
                case AUDIO_PACKET:
                    pipeline.createAudioPacket((IAudioPacket) packet);
                    break;
                default:
                    break;
            }
            sendQueued(pipeline);
            packet = pipeline.getMediaPacketFromBuffer(0, TimeUnit.MILLISECONDS);
        }
        return sendQueued(pipeline) || didWork;
    }

    private boolean sendQueued(IOutputPipeline pipeline) {
        boolean didWork = false;
        ByteBuffer data = pipeline.getPacketFromQueue();
        while (data != null) {
            didWork = true;
            pipeline.sendPacket(data);
            data = pipeline.getPacketFromQueue();
        }
        return didWork;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning() {
        isRunning = true;
    }

    /**
     * The writer lets go of its pipeline once it has stopped.
     */
    public void shutdown() {
        isDeleted = true;
        if (!isRunning) {
            harness = null;
        }
    }
}
