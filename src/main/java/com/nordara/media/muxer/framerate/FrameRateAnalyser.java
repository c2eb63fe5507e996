package com.nordara.media.muxer.framerate;

/**
 * Measures a stream's frame rate from the timestamps of its video frames. The rate counts every
 * frame since the first one, so it settles on a steady value. It is known once the frames span
 * at least MIN_SPAN_MS; until then getCurrentFPS reports the declared rate, or 0 when none was
 * declared. Frames come in on the source's thread while muxers read the rate on theirs.
 */
public class FrameRateAnalyser {

    private static final int MIN_SPAN_MS = 1000;

    private double declaredFPS = 0;
    private double measuredFPS = 0;

    private long firstTimestamp;
    private long lastTimestamp;
    private int frameCount = 0;

    /**
     * Records one video frame. A timestamp behind the previous one (a restarted source) starts
     * a new measurement; the last measured rate stays until the new one is known.
     */
    public synchronized void addVideoTimestamp(long timestamp) {
        if (frameCount == 0 || timestamp < lastTimestamp) {
            firstTimestamp = timestamp;
            frameCount = 0;
        }

        lastTimestamp = timestamp;
        frameCount++;

        long span = lastTimestamp - firstTimestamp;
        if (span >= MIN_SPAN_MS) {
            measuredFPS = (frameCount - 1) * 1000.0 / span;
        }
    }

    /**
     * The rate the stream announces, used until one is measured.
     */
    public synchronized void setDeclaredFPS(double declaredFPS) {
        this.declaredFPS = declaredFPS;
    }

    /**
     * Forgets the measured frames, for a new source; the declared rate stays.
     */
    public synchronized void reset() {
        frameCount = 0;
        measuredFPS = 0;
    }

    public synchronized double getCurrentFPS() {
        return (measuredFPS > 0) ? measuredFPS : declaredFPS;
    }
}
