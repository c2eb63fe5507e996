/*
 * Describes a video packet by composition time, absolute timestamp, numeric ID and payload, with
 * methods to get, copy and set the payload.
 */
package com.nordara.media.muxer.containers;

public interface IVideoPacket {

    public int getCompositionTime();

    public int getAbsoluteTimeStamp();

    public byte[] getPayload();

    public byte[] copyPayload();

    public void setPayload(byte[] payload);

    public int getID();

}
