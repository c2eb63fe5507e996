package com.nordara.storm.streaming.meter;

/**
 * Counts the bytes a pipeline moves. Every timer tick (onTimerNotify) turns the bytes since the
 * previous tick into the current bandwidth and all bytes since the start into the average, both
 * in bytes per second. The stashed delta collects bytes until it is read, for usage reports.
 */
public class BandwidthMeter {
    private long startTime = System.currentTimeMillis();
    private long lastTickTime = startTime;
    private long totalBytesReceived = 0;
    private long tickBytes = 0;
    private long stashedDeltaBytes = 0;
    private long currentBandwidth = 0;
    private long averageBandwidth = 0;
    private boolean isDestroyed = false;

    public synchronized void addReceivedBytes(long bytes) {
        if (!isDestroyed) {
            totalBytesReceived += bytes;
            tickBytes += bytes;
            stashedDeltaBytes += bytes;
        }
    }

    public synchronized void onTimerNotify() {
        long now = System.currentTimeMillis();
        if (now > lastTickTime) {
            currentBandwidth = tickBytes * 1000 / (now - lastTickTime);
        }
        if (now > startTime) {
            averageBandwidth = totalBytesReceived * 1000 / (now - startTime);
        }
        tickBytes = 0;
        lastTickTime = now;
    }

    public synchronized long getCurrentBandwidth() {
        return currentBandwidth;
    }

    public synchronized long getAverageBandwidth() {
        return averageBandwidth;
    }

    public synchronized long getTotalBytesReceived() {
        return totalBytesReceived;
    }

    /**
     * The bytes added since the previous call; the count starts again from zero.
     */
    public synchronized long getStashedDeltaBytesCount() {
        long delta = stashedDeltaBytes;
        stashedDeltaBytes = 0;
        return delta;
    }

    /**
     * Starts the measurement again from zero.
     */
    public synchronized void clear() {
        startTime = System.currentTimeMillis();
        lastTickTime = startTime;
        totalBytesReceived = 0;
        tickBytes = 0;
        stashedDeltaBytes = 0;
        currentBandwidth = 0;
        averageBandwidth = 0;
    }

    /**
     * Clears the meter for good: later bytes are no longer counted.
     */
    public synchronized void destroy() {
        clear();
        isDestroyed = true;
    }
}
