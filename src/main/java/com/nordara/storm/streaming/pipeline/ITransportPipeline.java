/*
 * Declares a node in the pipeline graph. A node has an integer ID, one source and targets that are
 * attached and detached. It receives video, audio, data and metadata callbacks, source state
 * changes and statistics timer events.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;

public interface ITransportPipeline extends IAbstractPipeline {
    void setID(int id);
    int getID();
    ITransportPipeline attachSource(ITransportPipeline source);
    ITransportPipeline getSource();
    /**
     * MP4FileWriter reacts to this: ending states close it, AWAITING or PUBLISHED restart its
     * muxer, and NOT_PUBLISHED flushes its cache.
     */
    void onSourceStateChange(PipelineState newState);
    void detachSource();
    void onVideoPacket(IVideoPacket videoPacket);
    void onAudioPacket(IAudioPacket audioPacket);
    void onDataPacket(IDatapacket dataPacket);
    void onMetadata(StreamMetaData metaData);
    void attachTarget(ITransportPipeline pipeline);
    void detachTarget(ITransportPipeline pipeline);
    MediaCache getMediaCache();
    StreamMetaData getStreamMetaData();
    void onStatTimerEvent(StatEventType type);
    boolean isInternal();
}
