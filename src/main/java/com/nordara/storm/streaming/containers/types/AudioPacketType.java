package com.nordara.storm.streaming.containers.types;

/**
 * Packet type of an AAC audio tag (second byte).
 */
public enum AudioPacketType {
    SEQUENCE_HEADER,
    RAW,
    UNKNOWN
}
