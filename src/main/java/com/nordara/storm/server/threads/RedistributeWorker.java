package com.nordara.storm.server.threads;

import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Moves a stream's queued media packets to every viewer on a transport pool thread. Each viewer
 * gets its own copy, since viewers number the packets they take. It stops when the stream's
 * queue is empty; like HarnessWriter it looks once more after clearing its running flag, and
 * run() is synchronized so packets keep their order.
 */
public final class RedistributeWorker implements Runnable {
    private volatile IStreamPipeline stream;
    private volatile boolean isRunning = false;

    public RedistributeWorker(IStreamPipeline stream) {
        this.stream = stream;
    }

    @Override
    public synchronized void run() {
        ThreadPoolManager.getTransportThreads().increment();
        try {
            while (true) {
                if (redistribute()) {
                    continue;
                }
                isRunning = false;
                if (!redistribute()) {
                    break;
                }
                isRunning = true;
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("RedistributeWorker Exception: ", e);
        } finally {
            isRunning = false;
            ThreadPoolManager.getTransportThreads().decrement();
        }
    }

    private boolean redistribute() throws InterruptedException {
        IStreamPipeline source = stream;
        if (source == null) {
            return false;
        }
        boolean didWork = false;
        IMediaPacket packet = source.getMediaPacketFromBuffer(0, TimeUnit.MILLISECONDS);
        while (packet != null) {
            didWork = true;
            Iterator<ITransportPipeline> viewers = source.getCopyOfConnectedViewers();
            while (viewers.hasNext()) {
                ITransportPipeline viewer = viewers.next();
                try {
                    switch (packet.getPacketType()) {
                        case VIDEO_PACKET:
                            viewer.onVideoPacket((IVideoPacket) packet.copy());
                            break;
                        case AUDIO_PACKET:
                            viewer.onAudioPacket((IAudioPacket) packet.copy());
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    ThreadPoolManager.getLogger().error("RedistributeWorker viewer error: " + e.getMessage(), e);
                }
            }
            packet = source.getMediaPacketFromBuffer(0, TimeUnit.MILLISECONDS);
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
     * Lets go of the stream; a running pass ends at its next look.
     */
    public void delete() {
        stream = null;
    }
}
