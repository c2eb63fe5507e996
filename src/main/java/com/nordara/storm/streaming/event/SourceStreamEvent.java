package com.nordara.storm.streaming.event;

import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;

/**
 * Something happened to the source (encoder or pulled stream) of the stream with the given key.
 */
public class SourceStreamEvent implements IStreamEvent {
    private final StreamActionEvent streamActionType;
    private final String streamKey;

    public SourceStreamEvent(StreamActionEvent streamActionType, String streamKey) {
        this.streamActionType = streamActionType;
        this.streamKey = streamKey;
    }

    @Override
    public StreamEventType getStreamEventType() {
        return StreamEventType.SOURCE_EVENT;
    }

    public StreamActionEvent getStreamActionType() {
        return streamActionType;
    }

    public String getStreamKey() {
        return streamKey;
    }

    /**
     * The cloud data of the stream key, or null when the cloud knows no such key.
     */
    public ResourceWrapper getCloudStreamData() {
        return CloudService.getStream(streamKey);
    }
}
