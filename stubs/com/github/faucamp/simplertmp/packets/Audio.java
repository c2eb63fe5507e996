/*
 * Stand-in for the audio packet of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form.
 */
package com.github.faucamp.simplertmp.packets;

/**
 * One audio message received from the server: an FLV audio tag body.
 */
public class Audio {

    private final byte[] data;

    public Audio(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
