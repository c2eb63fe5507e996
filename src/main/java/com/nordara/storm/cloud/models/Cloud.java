/*
 * Holds the account flags from the "cloud" part of a cloud API record as values that cannot change
 * after construction. The constructor reads each field once from the JSON. equals and hashCode
 * cover all four fields, so two reads of the same unchanged account compare equal.
 */
package com.nordara.storm.cloud.models;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The cloud account a stream belongs to, read from the "cloud" part of a cloud API record:
 * {"cloudId", "active", "expired", "transferLimitReached"}.
 */
public class Cloud {
    private final String cloudId;
    private final boolean active;
    private final boolean expired;
    private final boolean transferLimitReached;

    public Cloud(JSONObject json) {
        // A cloudId that is absent or JSON null reads as null, not as an empty string. The three
        // flags read as false when absent.
        cloudId = json.optString("cloudId", null);
        active = json.optBoolean("active");
        expired = json.optBoolean("expired");
        transferLimitReached = json.optBoolean("transferLimitReached");
    }

    public String getCloudId() {
        return cloudId;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isTransferLimitReached() {
        return transferLimitReached;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Cloud)) {
            return false;
        }
        Cloud other = (Cloud) o;
        return Objects.equals(cloudId, other.cloudId) && active == other.active && expired == other.expired && transferLimitReached == other.transferLimitReached;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cloudId, active, expired, transferLimitReached);
    }
}
