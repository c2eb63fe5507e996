/*
 * Holds one stream's figures for a statistics packet. Everything is fixed at construction except
 * the end time, a boxed Long that stays null until setEndTime is called. When StatisticsManager
 * publishes a batch, the getters give the JSON fields of the nested stream object.
 */
package com.nordara.storm.cloud.statistics.models;

/**
 * The figures of one published cloud stream, as sent to the broker: bandwidths and traffic in
 * megabytes, duration in minutes. The end time stays empty until the stream ends.
 */
public class StatsStream {
    private final String cloudId;
    private final String esId;
    private final String streamId;
    private final float avgBandwidth;
    private final float currentBandwidth;
    private final float totalTraffic;
    private final float durationMinutes;
    private final int viewers;
    private final int viewersOnline;
    private final long startTime;
    /**
     * Boxed, so a stream that is still running has no end time at all instead of 0.
     */
    private Long endTime;

    public StatsStream(String cloudId, String esId, String streamId, float avgBandwidth, float currentBandwidth, float totalTraffic, float durationMinutes, int viewers, int viewersOnline, long startTime) {
        this.cloudId = cloudId;
        this.esId = esId;
        this.streamId = streamId;
        this.avgBandwidth = avgBandwidth;
        this.currentBandwidth = currentBandwidth;
        this.totalTraffic = totalTraffic;
        this.durationMinutes = durationMinutes;
        this.viewers = viewers;
        this.viewersOnline = viewersOnline;
        this.startTime = startTime;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getEsId() {
        return esId;
    }

    public String getStreamId() {
        return streamId;
    }

    public float getAvgBandwidth() {
        return avgBandwidth;
    }

    public float getCurrentBandwidth() {
        return currentBandwidth;
    }

    public float getTotalTraffic() {
        return totalTraffic;
    }

    public float getDurationMinutes() {
        return durationMinutes;
    }

    public int getViewers() {
        return viewers;
    }

    public int getViewersOnline() {
        return viewersOnline;
    }

    public long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * Takes a primitive, so once set the end time cannot be cleared back to null; a second call
     * overwrites it.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
