package com.nordara.storm.streaming.pipeline;

/**
 * Where a pipeline stands: it brings a stream in, carries it, or takes it out.
 */
public enum PipelineType {
    SOURCE, TRANSPORT, OUTPUT
}
