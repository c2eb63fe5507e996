package com.nordara.storm.streaming.containers.types;

/**
 * Packet type of an extended (Enhanced RTMP) video tag: the low nibble of the first byte.
 */
public enum EXPacketType {
    SEQUENCE_START,
    CODEC_FRAMES,
    SEQUENCE_END,
    CODED_FRAMES_X,
    METADATA,
    MPEG2_TS_SEQUENCE_START,
    UNKNOWN
}
