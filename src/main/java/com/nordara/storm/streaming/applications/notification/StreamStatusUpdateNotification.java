/*
 * Pairs a stream with the state it entered, both fixed at construction. The state is kept apart
 * from the stream, so it stays as reported even after the stream's own state moves on.
 */
package com.nordara.storm.streaming.applications.notification;

import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

/**
 * A stream entered a new state.
 */
public class StreamStatusUpdateNotification implements INotification {
    private final IStreamPipeline stream;
    private final PipelineState streamState;

    public StreamStatusUpdateNotification(IStreamPipeline stream, PipelineState streamState) {
        this.stream = stream;
        this.streamState = streamState;
    }

    public IStreamPipeline getStream() {
        return stream;
    }

    public PipelineState getStreamState() {
        return streamState;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.ON_STREAM_STATUS_UPDATE;
    }
}
