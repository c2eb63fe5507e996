/*
 * Pairs a stream key with a byte count, given either to the two-argument constructor or set later
 * on the empty one. Unlike the other packages, its type is always TRANSFER_USAGE and has no
 * setter.
 */
package com.nordara.storm.streaming.applications.statistics;

/**
 * Bytes a stream and its sub-streams moved since the previous report.
 */
public class UsageStatPackage implements IStatPackage {
    private String streamKey;
    private long dataUsage;

    public UsageStatPackage() {
    }

    public UsageStatPackage(String streamKey, long dataUsage) {
        this.streamKey = streamKey;
        this.dataUsage = dataUsage;
    }

    @Override
    public StatPackageTypes getStatType() {
        return StatPackageTypes.TRANSFER_USAGE;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public long getDataUsage() {
        return dataUsage;
    }

    public void setDataUsage(long dataUsage) {
        this.dataUsage = dataUsage;
    }
}
