/*
 * Kinds of statistics package. The stream and viewer packages choose theirs; UsageStatPackage
 * always reports TRANSFER_USAGE.
 */
package com.nordara.storm.streaming.applications.statistics;

public enum StatPackageTypes {
    STREAM_UPDATE, STREAM_END, VIEWER_UPDATE, VIEWER_END, TRANSFER_USAGE
}
