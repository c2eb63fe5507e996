/*
 * Rewrites the timestamp and timestamp delta of each audio and video packet, then hands the packet
 * to a single downstream target. Data packets, metadata and state changes pass through untouched.
 * Until onMetadata sees an encoder name containing "obs", each stream keeps its own running
 * timestamp. After that, both streams advance one shared counter by each packet's delta, so audio
 * and video timestamps come from the same clock. Both packet handlers rewrite and forward under
 * one lock, and most other interface methods either delegate to the target or return fixed null, 0
 * or false values.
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
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.storm.streaming.pipeline.stream.VideoStreamType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// This pipeline is used to compensate actual timestamps of media; for OBS sources audio and video
// share a single running timestamp built from the packet deltas
public class OBSFixPipeline implements IStreamPipeline {
    private final boolean IS_OBS_FIX_ENABLED = true;
    private final boolean IS_RETIMING_ENABLED = false;

    private IAbstractPipeline         source;
    /**
     * Receives every forwarded packet and answers most queries, so delegating methods throw
     * NullPointerException while it is null after detachTarget, until attachTarget sets a new one.
     */
    private ITransportPipeline        target;

    /**
     * Running sum of the original deltas of audio and video packets together, advanced only in OBS
     * mode; int addition wraps on overflow.
     */
    private volatile int              obsTimestamp    = 0;
    /**
     * Last timestamp given to a video packet; in OBS mode it equals obsTimestamp right after each
     * video packet is rewritten.
     */
    private volatile int              videoTimestamp  = 0;
    /**
     * Last timestamp given to an audio packet, kept the same way as videoTimestamp.
     */
    private volatile int              audioTimestamp  = 0;
    /**
     * Wall-clock milliseconds of the first audio or video packet, 0 until then; displayTimestamps
     * measures elapsed time from it.
     */
    private volatile long             relativeTimestamp = 0;

    private double              audioTotalTime = 0;
    private double              videoTotalTime = 0;
    private long                startTime = 0;
    private boolean             isOBS = false;

    /**
     * Held by both packet handlers across the rewrite and the forward, so the target receives
     * packets one at a time in the order their timestamps were assigned.
     */
    private Object              synchObject = new Object();

    private Logger logger;
    private IAudioPacket        tempAudioPacket = null;

    public OBSFixPipeline (ITransportPipeline pipeline) {
        logger = LogManager.getLogger(OBSFixPipeline.class);
        // The source stays null until attachSource is called.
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
        return target.getApplication();
    }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        this.source = source;
        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        return null;
    }

    @Override
    public void detachSource() {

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
        // Checked outside the lock; the first packet of either kind fixes the reference time.
        if (relativeTimestamp == 0)
            relativeTimestamp = System.currentTimeMillis();

        synchronized (synchObject) {
            if (isOBS) {
                // Correct video frame
                int originalTSDelta = (videoPacket.getTimestampDelta() != null) ? videoPacket.getTimestampDelta() : 0;

                obsTimestamp = obsTimestamp + originalTSDelta;

                // The delta is measured from this stream's previous packet, not the previous
                // packet overall: shared 0, video delta 33 gives shared 33 and video delta 33;
                // audio delta 21 then gives shared 54 and audio delta 54; video delta 33 then
                // gives shared 87 and video delta 87 - 33 = 54.
                int newTSDelta = obsTimestamp - videoTimestamp;

                videoPacket.setTimestampDelta(newTSDelta);

                // Same as setting videoTimestamp to obsTimestamp.
                videoTimestamp = videoTimestamp + newTSDelta;
                videoPacket.setTimestamp(videoTimestamp);
            } else {
                // An absolute timestamp wins over a delta: previous 1000 and timestamp 1040 give
                // delta 40.
                if (videoPacket.getTimestamp() != null) {
                    videoPacket.setTimestampDelta(videoPacket.getTimestamp() - videoTimestamp);
                    videoTimestamp = videoPacket.getTimestamp();
                } else if (videoPacket.getTimestampDelta() != null) {
                    // Without a timestamp the delta is added to the running value and written back
                    // as the timestamp; with neither, the packet passes unchanged and no state
                    // moves.
                    videoTimestamp += videoPacket.getTimestampDelta();
                    videoPacket.setTimestamp(videoTimestamp);
                }

            }

            // Forwarding inside the lock means a slow target also holds up packets of the other
            // media type.
            target.onVideoPacket(videoPacket);
        }
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        if (relativeTimestamp == 0)
            relativeTimestamp = System.currentTimeMillis();

        synchronized (synchObject) {
            if (isOBS) {
                // Same rewrite as for video on the shared obsTimestamp, so audio deltas also push
                // forward the next video timestamp.
                int originalTSDelta = (audioPacket.getTimestampDelta() != null) ? audioPacket.getTimestampDelta() : 0;

                obsTimestamp = obsTimestamp + originalTSDelta;

                int newTSDelta = obsTimestamp - audioTimestamp;

                audioPacket.setTimestampDelta(newTSDelta);

                audioTimestamp = audioTimestamp + newTSDelta;
                audioPacket.setTimestamp(audioTimestamp);
            } else {
                // Outside OBS mode audio keeps its own running value, independent of video.
                if (audioPacket.getTimestamp() != null) {
                    audioPacket.setTimestampDelta(audioPacket.getTimestamp() - audioTimestamp);
                    audioTimestamp = audioPacket.getTimestamp();
                } else if (audioPacket.getTimestampDelta() != null) {
                    audioTimestamp += audioPacket.getTimestampDelta();
                    audioPacket.setTimestamp(audioTimestamp);
                }

            }

            target.onAudioPacket(audioPacket);
        }
    }

    private void displayTimestamps() {
        // Elapsed wall time since the first packet; each bracket prints timestamp minus elapsed
        // time, so audio at 4980 after 5000 ms prints -20.
        long relative = System.currentTimeMillis() - relativeTimestamp;

        System.out.println("A: " + audioTimestamp + " (" + (audioTimestamp - relative) + ")" +
                           " | V: " + videoTimestamp + " (" + (videoTimestamp - relative) + ")" +
                           " | R: " + relative);
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {
        target.onDataPacket(dataPacket);
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
        // Case-sensitive substring match on the encoder name, and a null name never matches. Once
        // set, isOBS is never cleared, so later metadata cannot switch the rewrite off.
        if (metaData.getEncoderName() != null && metaData.getEncoderName().indexOf("obs") >= 0) {
            isOBS = true;
            logger.warn("Detected OBS as source, applying fixer pipeline!");
        }

        // Overwritten on every metadata call.
        this.startTime = System.currentTimeMillis();

        // Metadata must be non-null; detection happens before forwarding, so packets handled after
        // this call take the shared-counter path.
        target.onMetadata(metaData);
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {
        target.onSourceStateChange(newState);
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        // Reads the target's metadata rather than keeping the object passed to onMetadata.
        return target.getStreamMetaData();
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {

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
        return 0;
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
