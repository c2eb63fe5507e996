/*
 * Stand-in for the message base class of the mylive RTMP server library
 * (com.midenor.mylive.server.rtmp.messages), an outside library that no package registry serves.
 */
package com.midenor.mylive.server.rtmp.messages;

import io.netty.buffer.ByteBuf;

/**
 * An RTMP message as the server sends it: its chunk stream id, its message type and its payload.
 */
public abstract class RtmpMessage {

    public abstract int getOutboundCsid();

    public abstract int getMsgType();

    public abstract ByteBuf encodePayload();
}
