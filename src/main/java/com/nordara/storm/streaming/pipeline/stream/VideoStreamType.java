/*
 * Enumerates three kinds of video stream: stream, sub-stream and cloud stream.
 */
package com.nordara.storm.streaming.pipeline.stream;

public enum VideoStreamType {
    VIDEO_STREAM, SUB_STREAM, CLOUD_VIDEO_STREAM
}
