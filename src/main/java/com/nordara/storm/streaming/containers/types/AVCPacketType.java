package com.nordara.storm.streaming.containers.types;

/**
 * Packet type of a legacy FLV video tag (second byte).
 */
public enum AVCPacketType {
    SEQUENCE_HEADER,
    NALU,
    END_OF_SEQUENCE,
    CODED_FRAMES_X,
    METADATA,
    MPEG2_TS_SEQUENCE_START,
    UNKNOWN
}
