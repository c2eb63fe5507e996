package com.nordara.storm.streaming.containers.types;

/**
 * Sound rate of an FLV audio tag: 5.5, 11, 22 or 44 kHz.
 */
public enum AudioSampleRate {
    SR_05KHZ,
    F_11KHZ,
    F_22KHZ,
    F_44KHZ,
    UNKNOWN
}
