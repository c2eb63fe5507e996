package com.nordara.storm.streaming.pipeline;

/**
 * States of a pipeline. The names are sent in JSON and parsed back lower-cased by the cluster
 * code, so they must stay as written.
 */
public enum PipelineState {
    INITIALIZED, CONNECTING, CONNECTED, NOT_CONNECTED, AWAITING, PUBLISHED, UNPUBLISHED, NOT_PUBLISHED, HIBERNATED,
    ERROR, AUTHORIZATION_FAILED, NOT_FOUND, TERMINATED, ENDED, CLOSING, CLOSED, UNKNOWN
}
