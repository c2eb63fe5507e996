package com.nordara.storm.streaming.applications.statistics;

/**
 * What a statistics timer tick asks for.
 */
public enum StatEventType {
    TOUCH, STREAM, USAGE, VIEWER, ALL, PUBLISHER, EXCEPTION
}
