package com.nordara.storm.streaming.containers.types;

/**
 * Sound size of an FLV audio tag.
 */
public enum AudioSampleSize {
    SND_8BIT,
    SND_16BIT,
    UNKNOWN
}
