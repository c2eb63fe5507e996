package com.nordara.media.muxer;

import com.nordara.storm.streaming.containers.IMediaPacket;

/**
 * A packet waiting in MP4Muxer for its fragment, with its timestamp in milliseconds and the ID
 * of the track it belongs to.
 */
public class MP4CachedPacket {

    private final IMediaPacket packet;
    private final int timestamp;
    private final int trackID;

    public MP4CachedPacket(IMediaPacket packet, int timestamp, int trackID) {
        this.packet = packet;
        this.timestamp = timestamp;
        this.trackID = trackID;
    }

    public IMediaPacket getPacket() {
        return packet;
    }

    public int getTrackID() {
        return trackID;
    }
}
