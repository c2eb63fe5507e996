/*
 * Tells source events from target events, as getStreamEventType reports them.
 */
package com.nordara.storm.streaming.event;

public enum StreamEventType {
    SOURCE_EVENT, TARGET_EVENT
}
