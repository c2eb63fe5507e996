package com.nordara.storm.streaming.containers.types;

/**
 * Sound format of an FLV audio tag: the high nibble of the first byte.
 */
public enum AudioCodecType {
    LINEAR_PCM_ENDIAN,
    ADPCM,
    MP3,
    LINEAR_PCM,
    NELLYMOSE_16,
    NELLYMOSE_8,
    NELLYMOSE,
    G711A,
    G711,
    AAC,
    UNKNOWN
}
