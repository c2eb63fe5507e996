package com.nordara.storm.cloud.models;

import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The countdown shown before a stream starts: {"countdown", "startDate" (epoch milliseconds),
 * "timezone"}. A stream without one gets a countdown that is switched off.
 */
public class Countdown {
    private final boolean countdown;
    private final Date startDate;
    private final String timezone;

    public Countdown(JSONObject json) {
        countdown = json.optBoolean("countdown");
        startDate = Stream.readDate(json, "startDate");
        timezone = json.optString("timezone", null);
    }

    public boolean isCountdown() {
        return countdown;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getTimezone() {
        return timezone;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Countdown)) {
            return false;
        }
        Countdown other = (Countdown) o;
        return countdown == other.countdown && Objects.equals(startDate, other.startDate) && Objects.equals(timezone, other.timezone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(countdown, startDate, timezone);
    }
}
