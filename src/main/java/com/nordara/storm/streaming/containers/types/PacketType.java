package com.nordara.storm.streaming.containers.types;

/**
 * Kind of media packet in the streaming pipeline.
 */
public enum PacketType {
    VIDEO_PACKET,
    AUDIO_PACKET
}
