package com.nordara.storm.streaming.pipeline.source;

/**
 * Where a source gets its stream: published to this server's RTMP endpoint, or pulled by this
 * server as an RTMP client.
 */
public enum SourceType {
    RTMP_SERVER, RTMP_CLIENT, UNKNOWN
}
