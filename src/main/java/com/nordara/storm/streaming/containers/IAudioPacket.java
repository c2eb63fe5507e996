package com.nordara.storm.streaming.containers;

/**
 * An audio packet of the streaming pipeline.
 */
public interface IAudioPacket extends IMediaPacket {
}
