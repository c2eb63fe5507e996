/*
 * Holds one stream's cluster-reported status: key, pipeline state, bitrate, the origin server it
 * lives on, nested blocks for its sub-streams, and the time of the last state change.
 * ApplicationClusterManager.updateStreamInfo receives these together with the connection that
 * delivered them. It reads the state and origin server to decide what to create, pull or shut
 * down, and recurses one level into subStreams.
 */
package com.nordara.storm.cluster;

import com.nordara.storm.server.sockets.wrappers.WSApplicationClusterWrapper;
import com.nordara.storm.streaming.pipeline.PipelineState;

public class StreamInfoBlock {
    private String streamKey;
    private PipelineState state;
    private long bitrate;
    private long lastStateUpdate;
    private IOriginServer originServer;
    private StreamInfoBlock[] subStreams;
    /**
     * Empty constructor for field-by-field filling; lastStateUpdate stays 0 until a setter or
     * update method sets it.
     */
    public StreamInfoBlock() {

    }
    /**
     * Stamps lastStateUpdate with the current time in milliseconds; the wrapper object serves as
     * the IOriginServer.
     */
    public StreamInfoBlock(String streamKey, PipelineState state, WSApplicationClusterWrapper originServer,StreamInfoBlock[] subStreams){
        this.streamKey = streamKey;
        this.state = state;
        this.originServer = originServer;
        this.subStreams = subStreams;
        this.lastStateUpdate = System.currentTimeMillis();
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public PipelineState getState() {
        return state;
    }
    /**
     * Unlike setState, this also records when the change happened.
     */
    public void updateState(PipelineState state){
        this.state = state;
        this.lastStateUpdate = System.currentTimeMillis();
    }

    public void setState(PipelineState state) {
        this.state = state;
    }
    /**
     * Parses a state name case-insensitively, e.g. Published lowercases to published and maps to
     * PUBLISHED. Unrecognised names map to UNKNOWN, a null name throws NullPointerException, and
     * lastStateUpdate is not touched.
     */
    public void setState(String state){
        PipelineState pipelineState = null;
        switch(state.toLowerCase()){
            case "not_connected":
                pipelineState = PipelineState.NOT_CONNECTED;
                break;
            case "initialized":
                pipelineState = PipelineState.INITIALIZED;
                break;
            case "connecting":
                pipelineState = PipelineState.CONNECTING;
                break;
            case "connected":
                pipelineState = PipelineState.CONNECTED;
                break;
            case "authorization_failed":
                pipelineState = PipelineState.AUTHORIZATION_FAILED;
                break;
            case "published":
                pipelineState = PipelineState.PUBLISHED;
                break;
            case "awaiting":
                pipelineState = PipelineState.AWAITING;
                break;
            case "ended":
                pipelineState = PipelineState.ENDED;
                break;
            case "unpublished":
                pipelineState = PipelineState.UNPUBLISHED;
                break;
            case "not_published":
                pipelineState = PipelineState.NOT_PUBLISHED;
                break;
            case "not_found":
                pipelineState = PipelineState.NOT_FOUND;
                break;
            case "closing":
                pipelineState = PipelineState.CLOSING;
                break;
            case "closed":
                pipelineState = PipelineState.CLOSED;
                break;
            case "terminated":
                pipelineState = PipelineState.TERMINATED;
                break;
            case "error":
                pipelineState = PipelineState.ERROR;
                break;
            case "hibernated":
                pipelineState = PipelineState.HIBERNATED;
                break;
            default:
                pipelineState = PipelineState.UNKNOWN;
                break;
        }
        this.state = pipelineState;
    }

    public long getLastStateUpdate() {
        return lastStateUpdate;
    }

    public void setLastStateUpdate(long lastStateUpdate) {
        this.lastStateUpdate = lastStateUpdate;
    }

    public IOriginServer getOriginServer() {
        return originServer;
    }

    public void setOriginServer(IOriginServer originServer) {
        this.originServer = originServer;
    }

    public StreamInfoBlock[] getSubStreams() {
        return subStreams;
    }
    /**
     * Replaces the whole sub-stream array and stamps the time; setSubStreams replaces it without
     * stamping.
     */
    public void updateSubStreams(StreamInfoBlock[] subStreams){
        this.subStreams = subStreams;
        this.lastStateUpdate = System.currentTimeMillis();
    }
    public void setSubStreams(StreamInfoBlock[] subStreams) {
        this.subStreams = subStreams;
    }
    /**
     * Neither constructor sets this, so it stays 0 until setBitrate is called.
     */
    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }
}
