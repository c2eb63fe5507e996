/*
 * Base for parsed FLV packets. It carries a type constant, a settable numeric ID, the source
 * buffer and the payload bytes that subclasses fill in. parsePacket is an empty hook for
 * subclasses. Callers check getPacketType and then use the matching getAs cast to reach the
 * concrete class.
 */
package com.nordara.media.muxer.containers.flv.iso;

import java.nio.ByteBuffer;

public class AbstractFLVPacket {

    public static final int POISION_PACKET_TYPE = 0;
    public static final int VIDEO_PACKET_TYPE = 1;
    public static final int AUDIO_PACKET_TYPE = 2;
    public static final int DATA_PACKET_TYPE = 3;
    public static final int CUSTOM_PACKET_TYPE = 4;

    public int id;
    protected int packetType;
    protected ByteBuffer data;
    protected byte[] bytePayload;

    public AbstractFLVPacket(int packetType) {
        this.packetType = packetType;
    }

    protected void parsePacket() {

    }

    public final int getPacketType() {
        return this.packetType;
    }

    /**
     * Throws ClassCastException unless this object is an FLVVideo, so check getPacketType first.
     */
    public final FLVVideo getAsFLVVideo() {
        return (FLVVideo) this;
    }

    public final FLVAudio getAsFLVAudio() {
        return (FLVAudio) this;
    }

    public final int getID() {
        return this.id;
    }

    public final void setID(int id) {
        this.id = id;
    }

    /**
     * The whole tag body the packet was parsed from, header bytes included.
     */
    public final ByteBuffer getData() {
        return this.data;
    }

    /**
     * Reads bytePayload, so a subclass must have set it; FLVAudio overrides this to report the
     * full data length instead.
     */
    public int getDataSize() {
        return bytePayload.length;
    }
}
