package com.nordara.storm.streaming.containers;

/**
 * A video packet of the streaming pipeline.
 */
public interface IVideoPacket extends IMediaPacket {
}
