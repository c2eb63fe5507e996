package com.nordara.storm.streaming.containers.flv;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.types.ContainerType;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.utilities.bytes.ByteBufferUtilities;

import java.nio.ByteBuffer;

/**
 * Shared state of FLV audio and video packets. The payload is the whole FLV tag body, header
 * bytes included; subclasses parse it and set isProcessed and isValid.
 */
public abstract class AbstractFLVPacket implements IMediaPacket {

    protected PacketType packetType;
    protected ContainerType containerType = ContainerType.FLV;
    protected ByteBuffer payload;
    protected Integer timestamp;
    protected Integer timestampDelta;
    protected int compositionTime;
    protected int duration;
    protected int id;
    protected int originalID;
    protected boolean isProcessed = false;
    protected boolean isValid = false;

    public int getID() {
        return this.id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getOriginalID() {
        return this.originalID;
    }

    public void setOriginalID(int originalID) {
        this.originalID = originalID;
    }

    public Integer getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getTimestampDelta() {
        return this.timestampDelta;
    }

    public void setTimestampDelta(Integer timestampDelta) {
        this.timestampDelta = timestampDelta;
    }

    public int getCompositionTime() {
        return this.compositionTime;
    }

    public void setCompositionTime(int compositionTime) {
        this.compositionTime = compositionTime;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public ByteBuffer getPayload() {
        return this.payload;
    }

    /**
     * A new buffer holding the payload from 0 to its limit, at position 0. The source position is
     * left as it was.
     */
    public ByteBuffer copyPayload() {
        return ByteBufferUtilities.copy(this.payload);
    }

    public void setPayLoad(ByteBuffer payload) {
        this.payload = payload;
    }

    public ContainerType getContainerType() {
        return this.containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public PacketType getPacketType() {
        return this.packetType;
    }

    public void setPacketType(PacketType packetType) {
        this.packetType = packetType;
    }

    /**
     * Bytes of the whole tag body, header included, or 0 when there is no payload.
     */
    public int getPayloadSize() {
        return (this.payload != null) ? this.payload.limit() : 0;
    }

    public boolean isProcessed() {
        return this.isProcessed;
    }

    public boolean isValid() {
        return this.isValid;
    }
}
