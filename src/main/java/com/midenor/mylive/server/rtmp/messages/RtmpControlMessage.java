/*
 * Gives control messages outbound chunk stream id 2 unless a subclass overrides it.
 */
package com.midenor.mylive.server.rtmp.messages;

public abstract class RtmpControlMessage extends RtmpMessage {

    public int getOutboundCsid() {
        return 2;
    }
}
