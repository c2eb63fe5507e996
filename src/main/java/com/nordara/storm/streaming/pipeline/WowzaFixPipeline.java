/*
 * Rewrites each audio and video packet so that its timestamp and timestamp delta agree, keeping a
 * separate running timestamp per stream, then forwards it to one downstream target. Along the way
 * it adds up, in seconds, the media duration each packet stands for. It uses the frame rate and
 * the audio sample rate read from the target's metadata. Data packets, metadata, state changes and
 * stat timer events pass straight to the target. The counters are neither volatile nor guarded by
 * a lock, so the packet handlers must be called from one thread at a time.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.analytics.health.TimeChain;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.storm.streaming.pipeline.stream.VideoStreamType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Keeps timestamps and timestamp deltas of forwarded media packets consistent with each other
public class WowzaFixPipeline implements IStreamPipeline {
    private final boolean IS_OBS_FIX_ENABLED = true;

    private IAbstractPipeline         source;
    /**
     * Receives every forwarded packet and answers most queries, so delegating methods throw
     * NullPointerException while it is null after detachTarget.
     */
    private ITransportPipeline        target;

    /**
     * Last timestamp assigned to a video packet, 0 before the first one.
     */
    private int                 videoTimestamp  = 0;
    private int                 audioTimestamp  = 0;

    /**
     * Seconds of media seen so far per stream, summed from per-packet durations.
     */
    private double              audioTotalTime = 0;
    private double              videoTotalTime = 0;
    /**
     * Wall-clock milliseconds of the latest onMetadata call, 0 before any.
     */
    private long                startTime = 0;
    private boolean             isOBS = false;

    private Logger logger;

    public WowzaFixPipeline(ITransportPipeline pipeline) {
        logger = LogManager.getLogger(WowzaFixPipeline.class);
        target = pipeline;
    }

    @Override
    public boolean isClosed() {
        return target.isClosed();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void makeError() {
    }

    @Override
    public IApplication getApplication() {
        return null;
    }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        this.source = source;
        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        // The cast holds because attachSource only stores an ITransportPipeline; gives null before
        // attachSource or after detachSource.
        return (ITransportPipeline)source;
    }

    @Override
    public void detachSource() {
        source = null;
    }

    @Override
    public void attachTarget(ITransportPipeline element) {
        target = element;
    }

    @Override
    public void detachTarget(ITransportPipeline element) {
        // Clears the current target whatever element is passed.
        target = null;
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // An absolute timestamp wins over a delta: previous 1000 and timestamp 1040 give delta 40.
        if (videoPacket.getTimestamp() != null) {
            videoPacket.setTimestampDelta(videoPacket.getTimestamp() - videoTimestamp);
            videoTimestamp = videoPacket.getTimestamp();
        } else if (videoPacket.getTimestampDelta() != null) {
            // Without a timestamp the delta is added and written back as the timestamp; with
            // neither, the packet passes unchanged and no state moves.
            videoTimestamp += videoPacket.getTimestampDelta();
            videoPacket.setTimestamp(videoTimestamp);
        }

        // One frame lasts 1/frameRate seconds, so 25 fps adds 0.04; under double division a zero
        // rate gives infinity, and without metadata nothing is added.
        double frameDuration = (getStreamMetaData() != null) ? (1d / getStreamMetaData().getFrameRate()) : 0;

        videoTotalTime += frameDuration;

        calculateTime();

        target.onVideoPacket(videoPacket);
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        if (audioPacket.getTimestamp() != null) {
            // Audio keeps its own running value, independent of video.
            audioPacket.setTimestampDelta(audioPacket.getTimestamp() - audioTimestamp);
            audioTimestamp = audioPacket.getTimestamp();
        } else if (audioPacket.getTimestampDelta() != null) {
            audioTimestamp += audioPacket.getTimestampDelta();
            audioPacket.setTimestamp(audioTimestamp);
        }

        // Every audio packet must be an FLVAudioPacket or a ClassCastException is thrown, even
        // when no metadata exists.
        FLVAudioPacket flvAudioPacket = (FLVAudioPacket)audioPacket;

        // Samples divided by sample rate: 1024 samples at 44100 Hz add about 0.0232 seconds.
        double frameDuration = (getStreamMetaData() != null) ? ((double)flvAudioPacket.getAudioSamples() / (double)getStreamMetaData().getAudioSampleRate()) : 0;

        audioTotalTime += frameDuration;

        target.onAudioPacket(audioPacket);
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {
        target.onDataPacket(dataPacket);
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
        // Case-sensitive substring match, and a null encoder name never matches. isOBS is only ever set,
        // never cleared.
        if (metaData.getEncoderName() != null && metaData.getEncoderName().indexOf("obs") >= 0) {
            isOBS = true;
            logger.warn("Detected OBS as source, applying fixer pipeline!");
        }

        // Overwritten on every metadata call; getStartTime and calculateTime both read it.
        this.startTime = System.currentTimeMillis();

        target.onMetadata(metaData);
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {
        target.onSourceStateChange(newState);
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return target.getStreamMetaData();
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {
        // Stat timer events are forwarded to the target.
        target.onStatTimerEvent(type);
    }

    private void calculateTime() {
        // Before any metadata startTime is 0, so the difference is the full epoch milliseconds.
        long timeDifference = System.currentTimeMillis() - startTime;

        // Milliseconds to seconds: 2500 ms elapsed gives 2.5.
        double totalCalcTime = (double) timeDifference / 1000d;
    }

    @Override
    public void setID(int id) {

    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public PipelineType getPipelineType() {
        return PipelineType.TRANSPORT;
    }

    @Override
    public PipelineState getState() {
        return target.getState();
    }

    @Override
    public long getStartTime() {
        // Time of the latest metadata, 0 before any has arrived.
        return this.startTime;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return target.getBWMeter();
    }

    @Override
    public MediaCache getMediaCache() {
        return target.getMediaCache();
    }

    @Override
    public int getVideoPacketCount() {
        // Packet counts are those of the target, not counted here.
        return target.getVideoPacketCount();
    }

    @Override
    public int getAudioPacketCount() {
        return target.getAudioPacketCount();
    }

    @Override
    public int getDataPacketCount() {
        return target.getDataPacketCount();
    }

    @Override
    public ISocketConnection getSocketConnection() {
        // From here on, methods return null, 0 or false or do nothing, so callers get no socket,
        // viewers, keys, parameters, sub-streams or auth data from this object.
        return null;
    }

    @Override
    public Iterator<ITransportPipeline> getCopyOfConnectedViewers() {
        return null;
    }

    @Override
    public ITransportPipeline getViewerConnectionByID(int id) {
        return null;
    }

    @Override
    public void setState(PipelineState state) {

    }

    @Override
    public int getViewersOnlineCount() {
        return 0;
    }

    @Override
    public String getStreamKey() {
        return null;
    }

    @Override
    public String getOriginalStreamKey() {
        return null;
    }

    @Override
    public HashMap<String, Object> getOptParameters() {
        return null;
    }

    @Override
    public HashMap<String, SubVideoStream> getSubStreamsMap() {
        return null;
    }

    @Override
    public void onSubStreamStateUpdate(IStreamPipeline subStream, PipelineState newState) {

    }

    @Override
    public void setAuthData(AuthData authData) {

    }

    @Override
    public AuthData getAuthData() {
        return null;
    }

    @Override
    public VideoStreamType getVideoStreamType() {
        return null;
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null at once without waiting for the timeout, so a buffer-polling caller gets no
        // packet.
        return null;
    }

    @Override
    public void onPublishStateChange(boolean isPublished) {

    }

    @Override
    public void setPublished(boolean published) {

    }

    @Override
    public void addStreamUpdateListener(IStreamUpdateListener element) {

    }

    @Override
    public void removeStreamUpdateListener(IStreamUpdateListener element) {

    }

    @Override
    public boolean getIfPublished() {
        return false;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void attachSubStream(String streamKey, SubVideoStream subVideoStream) {

    }

    @Override
    public void killSubStream(String streamKey) {

    }

    @Override
    public TimeChain getAudioTimeChain() {
        // No audio time chain is kept; callers receive null.
        return null;
    }
}
