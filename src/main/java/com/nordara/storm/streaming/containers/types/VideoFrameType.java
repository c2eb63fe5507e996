package com.nordara.storm.streaming.containers.types;

/**
 * Frame type of an FLV video tag: the high nibble of the first byte.
 */
public enum VideoFrameType {
    KEYFRAME,
    INTERFRAME,
    DISPOSABLE_INTERFRAME,
    GENERATED_KEYFRAME,
    VIDEO_INFO,
    UNKNOWN
}
