package com.nordara.storm.streaming.containers;

/**
 * A data (script) packet of the streaming pipeline, handed on by onDataPacket.
 */
public interface IDatapacket extends IMediaPacket {
}
