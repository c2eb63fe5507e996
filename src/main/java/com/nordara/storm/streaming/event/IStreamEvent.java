package com.nordara.storm.streaming.event;

/**
 * Something that happened to a stream's source or target, reported to its application.
 */
public interface IStreamEvent {
    StreamEventType getStreamEventType();
}
