package com.nordara.storm.streaming.applications;

/**
 * Kinds of application. The names are sent in cluster packets and parsed back lower-cased, so
 * they must stay as written.
 */
public enum ApplicationType {
    LIVE, EDGE, ORIGIN, CLOUD_ORIGIN, CLOUD_EDGE, UNKNOWN
}
