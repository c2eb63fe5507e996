package com.nordara.storm.cloud.models;

/**
 * Megabytes a cloud account's streams sent out since the last report.
 */
public class TransferUsed {
    private final String cloudId;
    private final float dataUsageMb;

    public TransferUsed(String cloudId, float dataUsageMb) {
        this.cloudId = cloudId;
        this.dataUsageMb = dataUsageMb;
    }

    public String getCloudId() {
        return cloudId;
    }

    public float getDataUsageMb() {
        return dataUsageMb;
    }
}
