package com.nordara.storm.streaming.pipeline;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.meter.BandwidthMeter;

/**
 * What every pipeline (source, stream, output) tells about itself and how it is stopped.
 */
public interface IAbstractPipeline {
    PipelineState getState();

    PipelineType getPipelineType();

    void shutdown();

    void makeError();

    boolean isClosed();

    IApplication getApplication();

    long getStartTime();

    BandwidthMeter getBWMeter();

    int getVideoPacketCount();

    int getAudioPacketCount();

    int getDataPacketCount();

    /**
     * The socket the pipeline talks through, or null for pipelines without one.
     */
    ISocketConnection getSocketConnection();
}
