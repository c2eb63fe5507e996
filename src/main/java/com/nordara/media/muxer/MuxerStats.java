package com.nordara.media.muxer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Running totals of what one MP4Muxer has written: frames, time-scale ticks and seconds per
 * track, and the tempo, that is media seconds written per second of wall-clock time since the
 * first fragment. A tempo below 1 means the output falls behind the source.
 */
public class MuxerStats {

    private static final Logger logger = LogManager.getLogger(MuxerStats.class);

    private final MP4Muxer owner;

    private long firstPackageTime = 0;
    private double tempo = 0;

    private long audioTime = 0;
    private double audioDuration = 0;
    private int audioFrameCount = 0;

    private long videoTime = 0;
    private double videoDuration = 0;
    private int videoFrameCount = 0;

    public MuxerStats(MP4Muxer owner) {
        this.owner = owner;
    }

    public void markFirstPackageArrival() {
        firstPackageTime = System.currentTimeMillis();
    }

    public void addAudioTime(int ticks) {
        audioTime += ticks;
    }

    public void addAudioDuration(double seconds) {
        audioDuration += seconds;
    }

    public void incrementAudioFrameCount() {
        audioFrameCount++;
    }

    public void addVideoTime(int ticks) {
        videoTime += ticks;
    }

    public void addVideoDuration(double seconds) {
        videoDuration += seconds;
    }

    public void incrementVideoFrameCount() {
        videoFrameCount++;
    }

    /**
     * Measures the tempo at the end of a fragment.
     */
    public void signTempo() {
        long elapsed = System.currentTimeMillis() - firstPackageTime;
        if (firstPackageTime > 0 && elapsed > 0) {
            tempo = Math.max(videoDuration, audioDuration) * 1000.0 / elapsed;
        }
    }

    public void output() {
        if (!logger.isDebugEnabled()) {
            return;
        }
        logger.debug(String.format("%s | video: %d frames, %d ticks, %.4f s | audio: %d frames, %d ticks, %.4f s | tempo: %.4f",
                owner, videoFrameCount, videoTime, videoDuration, audioFrameCount, audioTime, audioDuration, tempo));
    }

    /**
     * Seconds of video written so far.
     */
    public double getTotalVideoDuration() {
        return videoDuration;
    }
}
