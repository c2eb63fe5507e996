/*
 * Holds the figures in a bean whose fields are set one by one through setters and read back
 * through getters; copy takes a snapshot. Nothing is derived here: durations, bandwidths and
 * totals are stored exactly as given, and each is 0 until set. getStatType reports whatever
 * setType was given last.
 */
package com.nordara.storm.streaming.applications.statistics;

/**
 * Figures of one stream session: viewers, bandwidth (bytes per second) and traffic (bytes).
 */
public class StreamStatPackage implements IStatPackage {
    private String esID;
    private String streamKey;
    /**
     * A new package counts as an update until setType says otherwise, for example STREAM_END; copy
     * carries the type over.
     */
    private StatPackageTypes type = StatPackageTypes.STREAM_UPDATE;
    private long startTime;
    private long endTime;
    /**
     * Not computed from startTime and endTime; whatever setDuration was given is reported.
     */
    private long duration;
    private int viewers;
    private int viewersOnline;
    private long averageBandwidth;
    private long currentBandwidth;
    private long totalTraffic;

    /**
     * A copy that later changes to this package leave as it is.
     */
    public StreamStatPackage copy() {
        // Every field is a String, a primitive or the enum, so copying each field makes the copy
        // independent. A field added to the class must also be copied here, or the copy will hold
        // its default, null or 0.
        StreamStatPackage copy = new StreamStatPackage();
        copy.esID = esID;
        copy.streamKey = streamKey;
        copy.type = type;
        copy.startTime = startTime;
        copy.endTime = endTime;
        copy.duration = duration;
        copy.viewers = viewers;
        copy.viewersOnline = viewersOnline;
        copy.averageBandwidth = averageBandwidth;
        copy.currentBandwidth = currentBandwidth;
        copy.totalTraffic = totalTraffic;
        return copy;
    }

    @Override
    public StatPackageTypes getStatType() {
        return type;
    }

    public String getEsID() {
        return esID;
    }

    public void setEsID(String esID) {
        this.esID = esID;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public void setType(StatPackageTypes type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getViewers() {
        return viewers;
    }

    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public int getViewersOnline() {
        return viewersOnline;
    }

    public void setViewersOnline(int viewersOnline) {
        this.viewersOnline = viewersOnline;
    }

    public long getAverageBandwidth() {
        return averageBandwidth;
    }

    public void setAverageBandwidth(long averageBandwidth) {
        this.averageBandwidth = averageBandwidth;
    }

    public long getCurrentBandwidth() {
        return currentBandwidth;
    }

    public void setCurrentBandwidth(long currentBandwidth) {
        this.currentBandwidth = currentBandwidth;
    }

    public long getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(long totalTraffic) {
        this.totalTraffic = totalTraffic;
    }
}
