package com.nordara.storm.streaming.containers.types;

/**
 * Sound type of an FLV audio tag.
 */
public enum AudioChannels {
    SND_MONO,
    SND_STEREO,
    UNKNOWN
}
