package com.nordara.storm.cloud.statistics.models;

/**
 * Whether a statistics packet reports a viewer or stream that is still going on, or its end.
 */
public enum Type {
    UPDATE,
    FINISH
}
