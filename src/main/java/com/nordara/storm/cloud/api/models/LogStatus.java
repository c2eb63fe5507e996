package com.nordara.storm.cloud.api.models;

/**
 * Outcome recorded with a stream log entry.
 */
public enum LogStatus {
    SUCCESS,
    ERROR
}
