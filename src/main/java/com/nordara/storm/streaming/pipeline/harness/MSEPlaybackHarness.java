/*
 * Bridges one transport source to one websocket viewer by turning incoming video and audio packets
 * into MP4 chunks. Source packets are queued in a local media buffer and the wrapper's writer is
 * woken. Buffered packets leave through getMediaPacketFromBuffer, and packets to mux arrive
 * through createVideoPacket and createAudioPacket, which feed an MP4Muxer that hands chunks back
 * through onPacketCreation. attachSource and play must come before anything is queued. The first
 * video packet after play sends metadata, builds a fresh muxer and seeds the buffer with headers
 * and the last key frame at timestamp zero. Source state changes, pause and shutdown stop output,
 * close the muxer and push viewer statistics.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.server.sockets.StormPackets;
import com.nordara.storm.server.sockets.wrappers.WSPlayerWrapper;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.ViewerStatPackage;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IMuxerPipeline;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class MSEPlaybackHarness implements IOutputPipeline, IMuxerPipeline {
    
    /**
     * A progress message goes out with chunk 0 and then every 20th chunk, so chunks 0, 20, 40 and
     * so on trigger it.
     */
    private final int PLAYBACK_PROGRESS_ITERATIONS = 20;
    
    private int id=0;
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;
    private int mp4ChunksCreated = 0;
    
    /**
     * False means the next accepted video packet must first seed the buffer and create the muxer,
     * and audio is dropped until that has happened.
     */
    private boolean firstPackageArrived = true;
    
    private MP4Muxer muxer;
    
    private WSPlayerWrapper wrapper;
    
    private ITransportPipeline videoStream;
    
    /**
     * Keeps the source after detachSource nulls videoStream, so play can restore it and getSource
     * still answers; only delete clears it.
     */
    private ITransportPipeline copyVideoStream;
    
    private ViewerStatPackage statPackage;
    
    private volatile PipelineState state = PipelineState.CONNECTING;
    
    private VAMediaBuffer mediaCache;
    
    private long startTime;
    
    private Logger logger;
    
    /**
     * Set only at the end of delete; callbacks and isClosed check it.
     */
    volatile boolean isRemoved = false;
    
    /**
     * Set at the start of shutdown so callbacks stop forwarding data while teardown is still
     * running.
     */
    volatile boolean isRemoving = false;
    
    private BandwidthMeter bwMeter;
    
    /**
     * The state is set to PUBLISHED here, overriding the CONNECTING default, so packets are
     * accepted as soon as a source is attached.
     */
    public MSEPlaybackHarness(WSPlayerWrapper wrapper) {
        logger = LogManager.getLogger(MSEPlaybackHarness.class);
        logger.info("MSEPlaybackHarness has been created for \""+ wrapper.getSocketConnection().getTrueSocketAddress()+"\"");
        bwMeter = new BandwidthMeter();
        this.wrapper = wrapper;
        this.state = PipelineState.PUBLISHED;
        firstPackageArrived = false;
        mediaCache = new VAMediaBuffer(this, 0);
    }
    
    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // In any other state, including HIBERNATED after pause, the packet is dropped.
        if(state.equals(PipelineState.PUBLISHED)) {
            if(!firstPackageArrived) {
               // Without source metadata the packet is dropped and firstPackageArrived stays
               // false, so the next video packet retries the seeding.
               if(getStreamMetaData()==null) {
                   return;
               } 
               firstPackageArrived = true;
               wrapper.onPacketizerMessage(createMetaData(getStreamMetaData()));
               // Each restart of playback gets a new muxer whose timeline begins with the
               // timestamp-zero seed frames queued below.
               releaseMuxer();
               muxer = new MP4Muxer(new MP4Metadata(getStreamMetaData()), this,videoStream.getMediaCache().getFPSAnalyser(),false,false);
               
               if(videoStream.getMediaCache().getVideoSeqHeader() != null) {
                   // The cached header is copied before its timestamps are reset, so the source's
                   // own cache is not altered.
                   IVideoPacket videoSequenceHeader = (IVideoPacket) videoStream.getMediaCache().getVideoSeqHeader().copy();
                   videoSequenceHeader.setTimestamp(0);
                   videoSequenceHeader.setTimestampDelta(0);
                   mediaCache.add(videoSequenceHeader);
               }
               if(videoStream.getMediaCache().getLastKeyFrame() != null) {
                   IVideoPacket lastKeyFrame = (IVideoPacket) videoStream.getMediaCache().getLastKeyFrame().copy();
                   lastKeyFrame.setTimestamp(0);
                   lastKeyFrame.setTimestampDelta(0);
                   mediaCache.add(lastKeyFrame);
                   
                   Iterator<IMediaPacket> copy = videoStream.getMediaCache().getIntermediateFrames().iterator();
                   ArrayList<IMediaPacket> tempList = new ArrayList<IMediaPacket>();
                   while(copy.hasNext()) {
                       IMediaPacket packet = copy.next();
                       // An intermediate frame is skipped if both its payload length and its ID equal
                       // the incoming packet's, so the packet queued below is not queued twice.
                       if(packet.getPayload().array().length != videoPacket.getPayload().array().length || videoPacket.getID() != packet.getID()) {
                           tempList.add(packet.copy());
                       }
                   }
                   
                   for(IMediaPacket packet : tempList) {
                       mediaCache.add(packet);
                   }
               }
               
               // The audio sequence header is queued after the key frame and intermediate frames,
               // all at timestamp zero.
               if(videoStream.getMediaCache().getAudioSeqHeader() != null) {
                   IAudioPacket audioSequenceHeader = (IAudioPacket) videoStream.getMediaCache().getAudioSeqHeader().copy();
                   audioSequenceHeader.setTimestamp(0);
                   audioSequenceHeader.setTimestampDelta(0);
                   mediaCache.add(audioSequenceHeader);
               }
            }
            // IDs are renumbered from this harness's own counter, so the first video packet after
            // construction gets 1. The duplicate check above runs before this, against the
            // source's ID.
            videoPacketCount++;
            videoPacket.setID(videoPacketCount);
            mediaCache.add(videoPacket);
            wakeWriter();
        }
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        // Audio that arrives before the first video packet has seeded the buffer is dropped.
        if(state.equals(PipelineState.PUBLISHED) && firstPackageArrived) {
            audioPacketCount++;
            audioPacket.setID(audioPacketCount);
            mediaCache.add(audioPacket);
            wakeWriter();
        }
    }

    /**
     * Data packets are ignored, so dataPacketCount stays 0.
     */
    @Override
    public void onDataPacket(IDatapacket dataPacket) {
        
    }

    private void wakeWriter() {
        wrapper.wakeWriter();
    }

    /**
     * Chunk sizes are counted by buffer capacity on both this harness's meter and the source's
     * meter before the chunk goes to the wrapper.
     */
    @Override
    public void onPacketCreation(ByteBuffer buffer) {
        if(isRemoved||isRemoving)
            return;
        
        bwMeter.addReceivedBytes(buffer.capacity());
        videoStream.getBWMeter().addReceivedBytes(buffer.capacity());
        wrapper.onPacketizerData(buffer);
        // The check runs before the increment, so the very first chunk after construction sends a
        // progress message. The counter is not reset by play or pause.
        if(mp4ChunksCreated % PLAYBACK_PROGRESS_ITERATIONS == 0) {
            wrapper.onPacketizerMessage(createProgressData());
        }
        mp4ChunksCreated++;
    }

    /**
     * Clearing the buffer keeps frames queued before the pause from being sent when playback
     * resumes. Releasing the muxer forces a fresh one on the next play.
     */
    @Override
    public void pause() {
        logger.info("Paused for viewer: "+ wrapper.getSocketConnection().getTrueSocketAddress());
        state = PipelineState.HIBERNATED;
        releaseMuxer();
        if(mediaCache != null) {
            mediaCache.clear();
        }
    }

    /**
     * After detachSource has cleared videoStream, the saved copy is restored here. Resetting
     * firstPackageArrived makes the next video packet resend metadata and reseed the buffer.
     */
    @Override
    public void play() {
        if(videoStream==null && copyVideoStream!= null) {
            videoStream = copyVideoStream;
        }
        if(videoStream != null) {
            if(videoStream.getState().equals(PipelineState.PUBLISHED)) {
                logger.info("Play for viewer: "+ wrapper.getSocketConnection().getTrueSocketAddress());
                firstPackageArrived = false;
                state = PipelineState.PUBLISHED;
            } else {
                logger.warn("Could not play, since VideoStream is not in PUBLISH mode");
            }
        } else {
            logger.warn("Could not play, since VideoStream does not exist");
        }
    }
    
    /**
     * One package is built lazily per viewing session and cached in statPackage. Data usage is
     * refreshed from the meter on every call, and isFinal stamps the end time and switches the
     * type to VIEWER_END. videoStream must be non-null, because its original stream key is read
     * through a cast to IStreamPipeline.
     */
    private ViewerStatPackage createStatPackage(boolean isFinal) {
        ViewerStatPackage statPackage = this.statPackage;
        if(statPackage==null) {
            statPackage = new ViewerStatPackage();
            // The ID is five random characters, an underscore and a cut timestamp.
            statPackage.setEsID(RandomStringGenerator.generateString(5)+"_"+RandomStringGenerator.getCutTimestamp(10));
            statPackage.setDevice(getDeviceType());
            statPackage.setIpAddress(getSocketConnection().getTrueSocketAddress());
            statPackage.setStreamKey(((IStreamPipeline)this.videoStream).getOriginalStreamKey());
            statPackage.setCurrentTime(startTime);
            statPackage.setType(StatPackageTypes.VIEWER_UPDATE);
            this.statPackage = statPackage;
        }
        statPackage.setDataUsage(getBWMeter().getTotalBytesReceived());
        
        if(isFinal) {
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.VIEWER_END);
            return statPackage;
        }
        return statPackage;
    }

    /**
     * Viewer stats are pushed only while PUBLISHED and only for VIEWER or ALL events. The meter is
     * notified on every event unless the harness has been removed.
     */
    @Override
    public void onStatTimerEvent(StatEventType type) {
        if(isRemoved)
            return;
        
        if(state.equals(PipelineState.PUBLISHED)) {
            switch(type) {
                case VIEWER:
                case ALL:
                    videoStream.getApplication().pushStatData(createStatPackage(false).copy());
                    break;
                default:                    
            }
        }
        bwMeter.onTimerNotify();
    }
    
    /**
     * The checks run in order and return on the first match. Because "android" and "samsung" are
     * also mobile patterns, a user agent such as "linux; android 12; sm-t970" returns MOBILE
     * before the tablet loop runs. Only "tablet", "ipad" or "kindle" without "mobile" give TABLET.
     */
    private Device getDeviceType() {
        String ua = this.getSocketConnection().getDraft().getConnectionDataHeaders().getUserAgent().toLowerCase();
        
        // Check for mobile devices
        String[] mobilePatterns = {"mobile", "android", "samsung", "htc", "nokia", "sony", "iphone"};
        String[] tabletPatterns = {"tablet", "ipad", "kindle", "samsung", "android"};
        for (String pattern : mobilePatterns) {
            if (ua.contains(pattern)) {
                return Device.MOBILE;
            }
        }

        // Check for tablet devices
        for (String pattern : tabletPatterns) {
            if (ua.contains(pattern) && !ua.contains("mobile")) {
                return Device.TABLET;
            }
        }

        // Default to desktop if no match found
        return Device.DESKTOP;
    }
    
    /**
     * "variableFS" always carries the frame rate. "frameRate" is added only when the metadata says
     * the rate was specified, and "constFrameRate" records which case applied.
     */
    private JSONObject createMetaData(StreamMetaData metaData) {
        JSONObject serverData = new JSONObject();
        serverData.put("videoCodecID", metaData.getVideoCodecID());
        serverData.put("videoWidth", metaData.getWidth());
        serverData.put("videoHeight", metaData.getHeight());
        serverData.put("videoDataRate", metaData.getVideoDataRate());
        serverData.put("variableFS", metaData.getFrameRate());
        serverData.put("audioCodecID", metaData.getAudioCodecID());
        serverData.put("audioChannels", metaData.getAudioChannels());
        serverData.put("audioDataRate", metaData.getAudioDataRate());
        serverData.put("audioSampleRate", metaData.getAudioSampleRate());
        serverData.put("audioSampleSize", metaData.getAudioSampleSize());
        
        if(metaData.isFrameRateSpecified()) {
            serverData.put("frameRate", metaData.getFrameRate());
            serverData.put("constFrameRate",true);
        } else {
            serverData.put("constFrameRate",false);
        }
        
        serverData.put("encoder", metaData.getEncoderName());
        
        JSONObject metadataPackage = new JSONObject();
        metadataPackage.put("packetID", StormPackets.PLAYBACK_METADATA);
        metadataPackage.put("data", serverData);
        
        return metadataPackage;
    }
    
    /**
     * muxer must be non-null here. The muxer's total video duration is multiplied by 1000 and
     * rounded up, so 12.3456 becomes 12346.0. dvrCacheSize is always reported as 0.
     */
    public JSONObject createProgressData() {
        JSONObject timeData = new JSONObject();

        timeData.put("playbackDuration", Math.ceil(muxer.getMuxerStats().getTotalVideoDuration() * 1000D));
        timeData.put("playbackStartTime", this.startTime);
        timeData.put("streamStartTime", this.videoStream.getSource().getStartTime());
        timeData.put("streamDuration", this.videoStream.getMediaCache().getLastFrameTimestamp());
        timeData.put("dvrCacheSize", 0);
        
        JSONObject timePackage = new JSONObject();
        timePackage.put("packetID", StormPackets.PLAYBACK_PROGRESS);
        timePackage.put("data", timeData);
        
        return timePackage;
    }
    
    private JSONObject onStopMessage(PipelineState state) {
        JSONObject serverData = new JSONObject();
        serverData.put("newState", state);
        JSONObject stopPackage = new JSONObject();
        stopPackage.put("packetID", StormPackets.PLAYBACK_STOP_PACKET);
        stopPackage.put("data", serverData);
        return stopPackage;
    }

    /**
     * Terminal states close the harness and detach the source. AWAITING, UNPUBLISHED and
     * NOT_PUBLISHED keep the source attached so play can resume later. A stop message is sent only
     * if the viewer was playing, and a final stat only if a session package exists. PUBLISHED
     * starts a new stat session but does not change this harness's state, so play is still needed.
     */
    @Override
    public void onSourceStateChange(PipelineState newState) {
        if(isRemoved||isRemoving)
            return;
        
        switch(newState) {
            case CLOSED:
            case CLOSING:
            case ENDED:
            case ERROR:
                if(state.equals(PipelineState.PUBLISHED)) {
                    wrapper.onPacketizerMessage(onStopMessage(newState));
                }
                // The state changes before the wrapper is notified, so a packet arriving meanwhile
                // is already rejected.
                state = PipelineState.CLOSED;
                wrapper.onSourceStateChange(newState);
                if(statPackage != null) {
                    // The final stat is pushed before detachSource, because detachSource nulls
                    // videoStream, which this call dereferences.
                    videoStream.getApplication().pushStatData(createStatPackage(true).copy());
                    statPackage = null;
                    bwMeter.clear();
                }
                releaseMuxer();
                if(videoStream != null) {
                    detachSource();
                }
                break;
            case AWAITING:
            case UNPUBLISHED:
                if(state.equals(PipelineState.PUBLISHED)) {
                    wrapper.onPacketizerMessage(onStopMessage(newState));
                }
                state = PipelineState.UNPUBLISHED;
                wrapper.onSourceStateChange(newState);
                releaseMuxer();
                if(statPackage != null) {
                    videoStream.getApplication().pushStatData(createStatPackage(true).copy());
                    statPackage = null;
                    bwMeter.clear();
                }
                break;
            case NOT_PUBLISHED:
                if(state.equals(PipelineState.PUBLISHED)) {
                    wrapper.onPacketizerMessage(onStopMessage(newState));
                }
                state = PipelineState.NOT_PUBLISHED;
                wrapper.onSourceStateChange(newState);
                releaseMuxer();
                if(statPackage != null) {
                    videoStream.getApplication().pushStatData(createStatPackage(true).copy());
                    statPackage = null;
                    bwMeter.clear();
                }
                break;
            case PUBLISHED:
                if(this.state == PipelineState.PUBLISHED) {
                    return;
                }
                // The meter is cleared and the cached package dropped first, so the new session's
                // package gets fresh identity and starts counting data from zero.
                bwMeter.clear();
                statPackage = null;
                videoStream.getApplication().pushStatData(createStatPackage(false).copy());
                break;
            default:  
                logger.info("Unknown state: "+ newState);
        }
    }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        // startTime is reset on every call, even when a source is already attached and the new one
        // is ignored.
        this.startTime = System.currentTimeMillis();
        if(videoStream==null) {
            logger.info("Attaching new source for: "+ wrapper.getSocketConnection().getTrueSocketAddress());
            this.videoStream = source;
            this.copyVideoStream = source;
            this.videoStream.attachTarget(this);
        }
        return this;
    }

    /**
     * copyVideoStream is left set, so play can reattach without a new attachSource call.
     */
    @Override
    public void detachSource() {
        if(videoStream!=null) {
            this.videoStream.detachTarget(this);
            this.videoStream = null;
        }
        // CONNECTED is not PUBLISHED, so incoming packets and stat events are ignored until play
        // or a new source.
        this.state = PipelineState.CONNECTED;
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {
        // muxer is null between a release and the next seeding video packet, and packets that
        // arrive then are dropped.
        if(muxer!=null&&!isRemoved&&!isRemoving) {
            muxer.pushPacket(videoPacket);
        }
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {
        if(muxer!=null&&!isRemoved&&!isRemoving) {
            muxer.pushPacket(audioPacket);
        }
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
        if(isRemoved||isRemoving) {
            return;
        }
        wrapper.onPacketizerMessage(createMetaData(metaData));
    }

    /**
     * Returns null once removal has started or the buffer is gone, the same result as a poll that
     * times out.
     */
    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        if(mediaCache != null&&!isRemoved&&!isRemoving) {
            return mediaCache.poll(timeout, unit);
        }
        return null;
    }

    @Override
    public PipelineType getPipelineType() {
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState() {
        return this.state;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    @Override
    public void makeError() {
    }

    @Override
    public int getVideoPacketCount() {
        return videoPacketCount;
    }

    @Override
    public int getAudioPacketCount() {
        return audioPacketCount;
    }

    @Override
    public int getDataPacketCount() {
        return dataPacketCount;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return this.wrapper.getSocketConnection();
    }

    @Override
    public boolean isClosed() {
        return isRemoved;
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {
        
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
        
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        return null;
    }

    @Override
    public void sendPacket(ByteBuffer frame) {


    }

    @Override
    public HarnessType getHarnessType() {
        return HarnessType.MSE_WEBSOCKET;
    }


    @Override
    public StreamMetaData getStreamMetaData() {
        return this.videoStream != null? this.videoStream.getStreamMetaData():null;
    }

    @Override
    public MediaCache getMediaCache() {
        return null;
    }

    /**
     * Only the first non-zero ID sticks. Passing 0 leaves the slot open.
     */
    @Override
    public void setID(int id) {
        if(this.id==0)
            this.id = id;
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * Returns the saved copy, so the source is still reported after detachSource.
     */
    @Override
    public ITransportPipeline getSource() {
        return copyVideoStream;
    }

    /**
     * The muxer may be absent, and the field is nulled either way so later create calls skip
     * muxing.
     */
    private void releaseMuxer() {
        if(muxer != null) {
            muxer.closeMuxer();
        }
        muxer = null;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public IApplication getApplication() {
        return this.videoStream != null ? this.videoStream.getApplication():null;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }
    
    /**
     * isRemoving is raised first so data callbacks stop at once. The final stat is pushed while
     * videoStream is still set, and the harness is then detached from the source before delete
     * frees its resources.
     */
    @Override
    public void shutdown() {
        isRemoving = true;
        logger.info("Shutting down MSEPlayback for WSWrapper");
        if(statPackage != null) {
            videoStream.getApplication().pushStatData(createStatPackage(true).copy());
            statPackage = null;
        }
        
        if(videoStream != null) {
            videoStream.detachTarget(this);
        }
        delete();
    }
    
    /**
     * Guarded by isRemoved, so it runs once even if called again after shutdown.
     */
    public void delete() {
        if(isRemoved) {
            return;
        }
        
        if(muxer != null) {
            muxer.closeMuxer();
        }
        
        if(mediaCache!=null) {
            mediaCache.destory();
        }
        
        if(bwMeter!=null) {
            bwMeter.destroy();
        }
        
        this.mediaCache = null;
        this.wrapper = null;
        this.statPackage = null;
        this.muxer = null;
        this.copyVideoStream = null;
        
        // The flag is set last, after every resource has been released.
        isRemoved = true;
    }

}
