package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.streaming.pipeline.source.SourceType;

/**
 * A pipeline that brings a stream into the server.
 */
public interface ISourcePipeline extends ITransportPipeline {
    SourceType getSourceType();
}
