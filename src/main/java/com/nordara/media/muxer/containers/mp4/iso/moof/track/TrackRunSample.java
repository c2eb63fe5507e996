package com.nordara.media.muxer.containers.mp4.iso.moof.track;

/**
 * One sample of a track run: duration in time-scale ticks, size in bytes, sample flags and
 * composition time offset in ticks.
 */
public class TrackRunSample {

    private final int duration;
    private final int size;
    private final int flags;
    private final int compositionTimeOffset;

    public TrackRunSample(int duration, int size) {
        this(duration, size, 0, 0);
    }

    public TrackRunSample(int duration, int size, int flags, int compositionTimeOffset) {
        this.duration = duration;
        this.size = size;
        this.flags = flags;
        this.compositionTimeOffset = compositionTimeOffset;
    }

    public int getDuration() {
        return duration;
    }

    public int getSize() {
        return size;
    }

    public int getFlags() {
        return flags;
    }

    public int getCompositionTimeOffset() {
        return compositionTimeOffset;
    }
}
