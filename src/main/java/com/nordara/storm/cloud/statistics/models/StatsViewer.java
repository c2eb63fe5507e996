/*
 * Holds one viewer's figures for a statistics packet. Everything is fixed at construction except
 * the end time, which stays null until setEndTime is called. The getters give the JSON fields of
 * the nested viewer object when a batch is published.
 */
package com.nordara.storm.cloud.statistics.models;

import com.nordara.storm.cloud.models.Device;

/**
 * The figures of one viewer of a cloud stream, as sent to the broker. The end time stays empty
 * until the viewer leaves.
 */
public class StatsViewer {
    private final String esId;
    private final String cloudId;
    private final String streamId;
    private final Device device;
    private final float dataUsageMb;
    private final String clientIp;
    private final long startTime;
    /**
     * Boxed, so a viewer still watching has no end time instead of 0.
     */
    private Long endTime;

    public StatsViewer(String esId, String cloudId, String streamId, Device device, float dataUsageMb, String clientIp, long startTime) {
        this.esId = esId;
        this.cloudId = cloudId;
        this.streamId = streamId;
        this.device = device;
        this.dataUsageMb = dataUsageMb;
        this.clientIp = clientIp;
        this.startTime = startTime;
    }

    public String getEsId() {
        return esId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getStreamId() {
        return streamId;
    }

    public Device getDevice() {
        return device;
    }

    public float getDataUsageMb() {
        return dataUsageMb;
    }

    public String getClientIp() {
        return clientIp;
    }

    public long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * A primitive argument means the end time can be set or overwritten but never cleared back to
     * null.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
