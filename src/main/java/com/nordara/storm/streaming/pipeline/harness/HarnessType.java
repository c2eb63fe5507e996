package com.nordara.storm.streaming.pipeline.harness;

/**
 * Kinds of output harness.
 */
public enum HarnessType {
    RTMP_VIEWER, RTMP_PUSH, MSE_WEBSOCKET, STORM_HLS, WEBSOCKET, FILE_WRITER
}
