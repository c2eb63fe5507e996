package com.nordara.storm.streaming.event;

/**
 * Something happened to a target (a server the stream is pushed to) of the stream with the given
 * key. It carries what a source event carries.
 */
public class TargetStreamEvent extends SourceStreamEvent {

    public TargetStreamEvent(StreamActionEvent streamActionType, String streamKey) {
        super(streamActionType, streamKey);
    }

    @Override
    public StreamEventType getStreamEventType() {
        return StreamEventType.TARGET_EVENT;
    }
}
