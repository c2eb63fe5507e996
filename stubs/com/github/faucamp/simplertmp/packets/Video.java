/*
 * Stand-in for the video packet of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form.
 */
package com.github.faucamp.simplertmp.packets;

/**
 * One video message received from the server: an FLV video tag body.
 */
public class Video {

    private final byte[] data;

    public Video(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
