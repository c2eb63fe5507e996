/*
 * Declares what every media packet exposes: two ids, a timestamp and its delta, composition time,
 * duration, a payload buffer with a copying accessor, container and packet types, processed and
 * valid flags, a whole-packet copy and a byte serialization.
 */
package com.nordara.storm.streaming.containers;

import com.nordara.storm.streaming.containers.types.ContainerType;
import com.nordara.storm.streaming.containers.types.PacketType;

import java.nio.ByteBuffer;

public interface IMediaPacket {

    int getID();

    void setID(int id);

    int getOriginalID();

    void setOriginalID(int originalID);

    /**
     * Timestamp and delta are boxed Integers, so they may be null where the int fields cannot.
     */
    Integer getTimestamp();

    void setTimestamp(Integer timestamp);

    Integer getTimestampDelta();

    void setTimestampDelta(Integer timestampDelta);

    int getCompositionTime();

    void setCompositionTime(int compositionTime);

    int getDuration();

    void setDuration(int duration);

    ByteBuffer getPayload();

    ByteBuffer copyPayload();

    void setPayLoad(ByteBuffer payload);

    ContainerType getContainerType();

    void setContainerType(ContainerType containerType);

    PacketType getPacketType();

    void setPacketType(PacketType packetType);

    int getPayloadSize();

    boolean isProcessed();

    boolean isValid();

    String toString();

    IMediaPacket copy();

    byte[] serialize();
}
