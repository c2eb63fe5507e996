package com.nordara.storm.cloud.api.models;

/**
 * What a stream log entry is about: the encoder pushing to the stream, the server pulling its
 * source, or a target the stream is pushed to.
 */
public enum PerformedAction {
    PUSH,
    PULL,
    TARGET
}
