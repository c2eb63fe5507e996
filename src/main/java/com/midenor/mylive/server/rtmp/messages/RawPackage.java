/*
 * Wraps a caller's byte array as a control message whose encoded payload is those same bytes.
 */
package com.midenor.mylive.server.rtmp.messages;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class RawPackage extends RtmpControlMessage {

    public byte[] data;

    public RawPackage(byte[] data) {
        this.data = data;
    }

    public ByteBuf encodePayload() {
        // The bytes are copied, so later changes to data do not reach an already encoded buffer.
        return Unpooled.copiedBuffer(data);
    }

    public int getMsgType() {
        return 99999999;
    }
}
