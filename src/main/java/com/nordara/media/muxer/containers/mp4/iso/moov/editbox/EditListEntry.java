package com.nordara.media.muxer.containers.mp4.iso.moov.editbox;

/**
 * One edit: its duration in the movie time scale (0 in a fragmented file: all media), the media
 * time it starts at, and the playback rate.
 */
public class EditListEntry {

    private final int segmentDuration;
    private final int mediaTime;
    private final int mediaRate;

    public EditListEntry(int segmentDuration, int mediaTime, int mediaRate) {
        this.segmentDuration = segmentDuration;
        this.mediaTime = mediaTime;
        this.mediaRate = mediaRate;
    }

    public int getSegmentDuration() {
        return segmentDuration;
    }

    public int getMediaTime() {
        return mediaTime;
    }

    public int getMediaRate() {
        return mediaRate;
    }
}
