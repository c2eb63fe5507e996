/*
 * Declares the contract of a published source stream. It extends the transport contract with
 * viewer tracking, authorization data, publish state, update listeners, named sub-streams, an
 * audio time chain and a timed read from its packet buffer. MP4FileWriter is built from one of
 * these, reads its stream key, media cache and metadata, and detaches from it on close.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.analytics.health.TimeChain;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.storm.streaming.pipeline.stream.VideoStreamType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public interface IStreamPipeline extends ITransportPipeline {
    void initialize();
    void setAuthData(AuthData authData);
    AuthData getAuthData();
    Iterator<ITransportPipeline> getCopyOfConnectedViewers();
    ITransportPipeline getViewerConnectionByID(int viewerID);
    void setState(PipelineState state);
    int getViewersOnlineCount();
    String getStreamKey();
    String getOriginalStreamKey();
    VideoStreamType getVideoStreamType();
    /**
     * Declared to throw InterruptedException, so a caller waiting up to the given timeout can be
     * interrupted.
     */
    IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException;
    void onPublishStateChange(boolean isPublished);
    void setPublished(boolean set);
    void addStreamUpdateListener(IStreamUpdateListener listener);
    void removeStreamUpdateListener(IStreamUpdateListener listener);
    boolean getIfPublished();
    HashMap<String, Object> getOptParameters();
    void attachSubStream(String name, SubVideoStream subStream);
    void killSubStream(String name);
    HashMap<String, SubVideoStream> getSubStreamsMap();
    void onSubStreamStateUpdate(IStreamPipeline stream, PipelineState newState);
    TimeChain getAudioTimeChain();
}
