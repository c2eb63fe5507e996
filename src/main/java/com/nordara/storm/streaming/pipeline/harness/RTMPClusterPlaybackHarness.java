/*
 * Wraps an accepted socket connection as an RTMP viewer output that receives media packets from a
 * source stream pipeline and writes them to that viewer. Packets from onVideoPacket/onAudioPacket
 * are renumbered and queued in a per-viewer VAMediaBuffer, and wakeWriter schedules a
 * HarnessWriter on the sender thread pool. getMediaPacketFromBuffer,
 * createVideoPacket/createAudioPacket, getPacketFromQueue and sendPacket expose the buffers, RTMP
 * framing and socket writes. preparePackages must run first: it queues the play handshake and
 * metadata, sets PUBLISHED and arms a one-time catch-up on the next video packet. Socket
 * callbacks, shutdown and source state changes all end in delete, which runs only once and
 * releases the socket, buffer and meter.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPlaybackBuilder;
import com.nordara.storm.server.threads.HarnessWriter;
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
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.RTMPWriterBuffer;
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;
import com.nordara.storm.streaming.pipeline.stream.CloudVideoStream;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTMPClusterPlaybackHarness implements ISocketWrapper, IOutputPipeline{

    /**
     * Only stored and returned through setID/getID; nothing in this class derives it.
     */
    private int id = 0;
    private ISocketConnection socketConnection;
    private IApplication application;
    /**
     * Only read and written through the authorization getters and setters; no method here checks
     * them before sending media.
     */
    private boolean isAuthorized = false, isAuthorizing = false;
    private ITransportPipeline videoStream;
    private ViewerStatPackage statPackage;
    private String streamKey;
    private BandwidthMeter bwMeter;
    /**
     * Volatile so a state written by one thread is seen by others; the media callbacks accept
     * packets only in PUBLISHED, NOT_PUBLISHED or UNPUBLISHED.
     */
    private volatile PipelineState state = PipelineState.CONNECTING;
    /**
     * Per-viewer packet queue, filled by the media callbacks and drained by
     * getMediaPacketFromBuffer; delete sets it to null.
     */
    private VAMediaBuffer mediaCache;
    /**
     * Outgoing RTMP frames in send order: handshake frames from preparePackages, then media frames
     * from the create methods.
     */
    private RTMPWriterBuffer writerBuffer;
    private HarnessWriter writer;
    /**
     * The video and audio counters also supply the new IDs stamped onto each queued packet,
     * starting at 1.
     */
    private int audioPacketCount = 0, videoPacketCount = 0, dataPacketCount = 0;
    volatile boolean isClosed = false;
    /**
     * isRemoved is set by delete and isRemoving by a teardown in onSourceStateChange; either makes
     * later source state changes do nothing.
     */
    volatile boolean isRemoved = false, isRemoving = false;
    private Object synchObject = new Object();
    /**
     * Starts true and is set false by preparePackages, which arms the catch-up in onVideoPacket
     * and makes onAudioPacket drop audio until that catch-up has run.
     */
    private boolean firstPackageArrived = true;
    /**
     * Once created it takes precedence over the source's metadata in getStreamMetaData for the
     * rest of this harness's life.
     */
    private StreamMetaData fakeMetaData;
    private Logger logger;
	/**
	 * Per-viewer running timestamps, built by summing packet deltas from zero, so the viewer's
	 * timeline starts at 0 whatever the source timestamps are.
	 */
	private int videoTimestamp = 0, audioTimestamp = 0;
	/**
	 * Set when the catch-up runs on the first video packet; stays 0 until then and is used as the
	 * stat package's current time.
	 */
	private long startTime;
	/**
	 * Serialises the check-and-submit in wakeWriter so the writer is not submitted twice.
	 */
	private final Lock lock = new ReentrantLock();;

    /**
     * The source must be an IStreamPipeline, since it is cast to read the stream key. Buffers and
     * writer are built before the wrapper is attached so they already exist if attaching leads to
     * onWrapperAttach.
     */
    public RTMPClusterPlaybackHarness(ISocketConnection socketConnection, IStreamPipeline videoStream, IApplication application){
        logger = LogManager.getLogger(RTMPClusterPlaybackHarness.class);
        bwMeter = new BandwidthMeter();
        this.videoStream = videoStream;
        this.streamKey = ((IStreamPipeline) videoStream).getStreamKey();
        this.application = application;
        state = PipelineState.INITIALIZED;
        mediaCache = new VAMediaBuffer(this, 0);
        writerBuffer = new RTMPWriterBuffer(this);
        writer = new HarnessWriter(this);
        this.socketConnection = socketConnection;
        this.socketConnection.setSocketApplication(null);
        this.socketConnection.attachSocketWrapper(this);
        logger.info("RTMPPlaybackHarness has been wrapped around: " + socketConnection.getTrueSocketAddress());
    }

    //ISocket
    @Override
    public void onWrapperAttach(ISocketConnection socketConnection) {
        preparePackages();
    }

    /**
     * Queues, in this order, stream begin, play reset, play start, sample access, data start and
     * metadata; the numeric arguments are passed through as-is. It runs on attach and again from
     * onSourceStateChange when a source publishes while this harness is INITIALIZED or HIBERNATED.
     */
    private void preparePackages(){
    	writerBuffer.add(new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0));
    	writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusReset(this.streamKey, 5, 1, 1236979524));
    	writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusStart(this.streamKey, 5, 1, 1236979524));
    	writerBuffer.add(RTMPPlaybackBuilder.createSampleAccess(5));
    	writerBuffer.add(RTMPPlaybackBuilder.createDataStart(this.streamKey, 5, 1, 1236979524));
    	// Metadata must exist before the metadata frame is built and before the create methods
    	// derive frame durations from its frame rate and sample rate.
    	if(videoStream.getStreamMetaData() == null){
    		logger.warn("No metadata was provided for this stream, making things up!");
    		createFakeMetaData();
    	}
    	writerBuffer.add(RTMPPlaybackBuilder.createMetaData(this.getStreamMetaData(), 5, 1));
		// Arms the catch-up for the next video packet; PUBLISHED is set before waking the writer
		// so the media callbacks accept packets at once.
		this.firstPackageArrived = false;
		state = PipelineState.PUBLISHED;
    	wakeWriter();
    }

	@Override
    public void onSocketMessage(IFramedata frame) {
        // Only AMF0 command and data frames are counted in dataPacketCount; user control and other
        // frame types are ignored.
        IRTMPFrame rtmpFrame = (IRTMPFrame)frame;
        switch(rtmpFrame.getRTMPFrameType()){
            case COMMAND_AMF0:
                this.dataPacketCount++;
                parseAMF0CommandMessages(rtmpFrame); break;
            case DATA_AMF0:
                this.dataPacketCount++;
                parseAMF0Data(rtmpFrame); break;
            case USER_CONTROL_MESSAGE:
            default : break;
        }
    }

    private void parseAMF0CommandMessages(IRTMPFrame frame){
        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame)frame;
        // The command name is taken as the first element of the command list and only logged; no
        // reply is sent.
        String command = (String)commandFrame.getCommand().get(0);
        logger.warn("AMF0 Command: \"" + command + "\" on: " + streamKey);
    }

    private void parseAMF0Data(IRTMPFrame frame){
        RTMPDataAMF0Frame dataAMF0Frame = (RTMPDataAMF0Frame)frame;
        // The decoded object is read and not kept.
        dataAMF0Frame.getObject();
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        logger.info("Socket closed for RTMPPlayback: " + this.streamKey);
        this.state = PipelineState.CLOSED;
        if(this.videoStream != null)
            videoStream.detachTarget(this);
        this.delete();
    }

    @Override
    public void onSocketError(Exception e) {
        // Same path as a normal close but leaves the state as ERROR.
        logger.info("Socket closed due to error for RTMPWrapper: " + this.streamKey, e);
        this.state = PipelineState.ERROR;
        if(this.videoStream != null)
            videoStream.detachTarget(this);
        this.delete();
    }

    @Override
    public void shutdown(){
        // Uses videoStream directly, so it expects a source still to be attached.
        logger.info("Socket closed for RTMPPlayback: " + this.streamKey);
        this.state = PipelineState.CLOSED;
        videoStream.detachTarget(this);
        delete();
    }

    @Override
    public void makeError() {

    }

    //IOPipeline
    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
    	// Packets are dropped in any other state, e.g. INITIALIZED before preparePackages or
    	// CLOSED after teardown.
    	if(!state.equals(PipelineState.PUBLISHED) && !state.equals(PipelineState.NOT_PUBLISHED) && !state.equals(PipelineState.UNPUBLISHED)){
    		System.out.println("paczki nie idą: " + state);
    		return;
    	}
    	// One-time catch-up after preparePackages. Queued in order: video sequence header, last
    	// keyframe, cached intermediate frames, audio sequence header, then the live packet, so
    	// the viewer can start decoding from the keyframe.
    	if(!this.firstPackageArrived){
    		// Flipped before replaying so the recursive onVideoPacket calls below skip this block
    		// and onAudioPacket accepts the replayed audio.
    		this.firstPackageArrived = true;
    		this.startTime = System.currentTimeMillis();
    		if(videoStream.getMediaCache().getVideoSeqHeader() != null){
    			// Copies are queued so the source cache is untouched; the header's timestamp and
    			// delta are zeroed to start the viewer's timeline.
    			IVideoPacket videoSequenceHeader = (IVideoPacket) videoStream.getMediaCache().getVideoSeqHeader().copy();
    			videoSequenceHeader.setTimestamp(0);
    			videoSequenceHeader.setTimestampDelta(0);
    			mediaCache.add(videoSequenceHeader);
    		}
    		if(videoStream.getMediaCache().getLastKeyFrame() != null){
            	// The keyframe copy goes straight into the buffer with its own timestamp, so it is
            	// not counted, renumbered or metered.
            	IVideoPacket lastKeyFrame = (IVideoPacket) videoStream.getMediaCache().getLastKeyFrame().copy();
            	mediaCache.add(lastKeyFrame);
    			Iterator<IMediaPacket> copy = videoStream.getMediaCache().getIntermediateFrames().iterator();
    			// Frames are copied into a list first, then replayed through the normal callbacks,
    			// which count, renumber and meter them.
    			ArrayList<IMediaPacket> tempList = new ArrayList<IMediaPacket>();
    			while(copy.hasNext()){
    				IMediaPacket packet = copy.next();
    				// A cached frame is skipped if both its payload length and its ID match the
    				// incoming packet. This keeps the triggering packet from being queued twice,
    				// since it is added at the end of this method.
    				if(packet.getPayload().array().length != videoPacket.getPayload().array().length || videoPacket.getID() != packet.getID()){
    					// The live packet's ID is compared before it is renumbered further down.
    					// Example: a cached frame with ID 42 and a 1000-byte payload is skipped
    					// for a live packet with ID 42 and 1000 bytes, but kept if the live
    					// payload is 999 bytes.
    					tempList.add(packet.copy());
    				}
    			}
    			for(IMediaPacket packet : tempList){
    				switch(packet.getPacketType()){
	        			case VIDEO_PACKET : onVideoPacket((IVideoPacket) packet); break;
	        			case AUDIO_PACKET : onAudioPacket((IAudioPacket) packet); break;
	        			default : continue;
    				}
    			}
    		}
    		if(videoStream.getMediaCache().getAudioSeqHeader() != null){
    			IAudioPacket audioSequenceHeader = (IAudioPacket) videoStream.getMediaCache().getAudioSeqHeader().copy();
    			audioSequenceHeader.setTimestamp(0);
    			audioSequenceHeader.setTimestampDelta(0);
    			mediaCache.add(audioSequenceHeader);
    		}
    	}
        // Sets the ID on the packet object it was given, so IDs run 1, 2, 3 per viewer across
        // catch-up and live video; payload bytes feed the meter that supplies stat data usage.
        this.videoPacketCount++;
        videoPacket.setID(videoPacketCount);
        this.bwMeter.addReceivedBytes(videoPacket.getPayloadSize());
        mediaCache.add(videoPacket);
        this.wakeWriter();
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
    	// Audio needs both an accepting state and a completed catch-up, so audio that arrives
    	// between preparePackages and the first video packet is dropped.
    	if(state.equals(PipelineState.PUBLISHED) || state.equals(PipelineState.NOT_PUBLISHED) || state.equals(PipelineState.UNPUBLISHED)){
    		if(firstPackageArrived){
		        this.audioPacketCount++;
		        audioPacket.setID(audioPacketCount);
		        this.bwMeter.addReceivedBytes(audioPacket.getPayloadSize());
		        mediaCache.add(audioPacket);
		        this.wakeWriter();
    		}
    	}
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {

    }

    @Override public void onMetadata(StreamMetaData metaData) {
    	System.out.println("on metadata - przemyśleć");
    }

	@Override
    public void onSourceStateChange(PipelineState newState) {
		// Once a teardown has started or delete has run, later source states are ignored, so the
		// final stat package is pushed at most once.
		if(this.isRemoved || this.isRemoving){
			return;
		}
    	switch(newState){
    	case CLOSING :
    	case CLOSED :
    	case ENDED :
    	case AWAITING :
    	case ERROR :{
    		// Set first so state changes raised by the calls below return early.
    		this.isRemoving = true;
    		if(!socketConnection.isClosed() && !socketConnection.isClosing())
            	socketConnection.close();
            // A VIEWER_END package is pushed only if stats were started; the stored package is
            // then cleared and the meter reset.
            if(this.statPackage != null){
                ViewerStatPackage statPackage = createStatPackage(true);
                if(statPackage != null)
                    videoStream.getApplication().pushStatData(statPackage.copy());
                this.statPackage = null;
                this.bwMeter.clear();
            }
    		if(this.videoStream != null)
    			this.detachSource();
    		this.state = PipelineState.CLOSED;
    		this.delete();
    		break;
    		}
    	case PUBLISHED :{
    		// Clearing the meter and stored package makes createStatPackage start a new package
    		// with a new esID and zero usage.
    		this.bwMeter.clear();
            this.statPackage = null;
            ViewerStatPackage statPackage =  createStatPackage(false);
            if(statPackage != null)
                videoStream.getApplication().pushStatData(statPackage.copy());
    		// The handshake is replayed only from INITIALIZED or HIBERNATED. A harness that is
    		// already PUBLISHED, for example, only gets the new stat package.
    		if(!state.equals(PipelineState.INITIALIZED) && !state.equals(PipelineState.HIBERNATED)){
    			break;
    		}
    		this.preparePackages();
    		break;
    	}
    	default :
    		break;
    	}
    }

    //Transport pipeline
    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        // Replaces the source reference and returns this harness; the previous source is not
        // detached here.
        videoStream = source;
        return this;
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits up to the timeout for a queued packet; returns null after delete, when the buffer
        // has been released.
        if(mediaCache != null)
            return mediaCache.poll(timeout, unit);
        return null;
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        // Hands out the next outgoing frame bytes from the writer buffer.
        return this.writerBuffer.pool();
    }

    @Override
    public ITransportPipeline getSource() {
        return null;
    }


    @Override
    public void attachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void detachSource() {
		// Unhooks from the source and drops the reference; the state becomes CONNECTED even if no
		// source was attached.
		if(videoStream != null){
			videoStream.detachTarget(this);
			videoStream = null;
		}
		state = PipelineState.CONNECTED;
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void sendPacket(ByteBuffer buffer) {
        this.socketConnection.write(buffer);
    }

    private void wakeWriter(){
        if(writer == null)
            return;
        // If another thread holds the lock this call returns without scheduling, because that
        // holder is already checking or submitting the writer.
        if(lock.tryLock()){
        	try{
        		if (writer.isRunning()) {
	                return;
	            }
	            // The writer is marked running before it is submitted, so a later call sees it
	            // running and does not submit a second copy.
	            writer.setRunning();
	            ThreadPoolManager.getSenderThreads().execute(writer);
        	} finally {
        		lock.unlock();
        	}
        }
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket){
    	ByteBuffer newPayload = videoPacket.copyPayload();
    	// A null delta counts as 0. Example: deltas 33, 33, 34 give timestamps 33, 66 and 100.
    	int timestampDelta = videoPacket.getTimestampDelta() != null ? videoPacket.getTimestampDelta() : 0;
    	videoTimestamp += timestampDelta;
    	int timestamp = videoTimestamp;
    	// Frame duration is 1000 / frame rate rounded: at 30 fps, 1000/30 = 33.33, giving 33 ms.
    	int frameDuration = (int) Math.round(1d/getStreamMetaData().getFrameRate()*1000);
    	RTMPVideoFrame frame = new RTMPVideoFrame(newPayload, 5, timestamp, timestampDelta, frameDuration);
    	writerBuffer.add(frame);
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket){
    	int timestampDelta = audioPacket.getTimestampDelta() != null ? audioPacket.getTimestampDelta() : 0;
    	audioTimestamp += timestampDelta;
    	int timestamp = audioTimestamp;
    	ByteBuffer newPayload = audioPacket.copyPayload();
    	//multiple samples per single rtmpaudiopacket!!!
    	FLVAudioPacket flvAudioPacket = (FLVAudioPacket)audioPacket;
    	// The packet must be an FLVAudioPacket. Duration is samples / sample rate × 1000 rounded:
    	// 1024 samples at 48000 Hz give 21.33, so 21 ms.
    	int frameDuration = (int) Math.round((double)(flvAudioPacket.getAudioSamples())/getStreamMetaData().getAudioSampleRate()*1000);
    	RTMPAudioFrame frame = new RTMPAudioFrame(newPayload, 6, timestamp, timestampDelta, frameDuration);
    	// Leaves the source packet's payload positioned at its start after the copy.
    	audioPacket.getPayload().position(0);
    	writerBuffer.add(frame);
    }

    @Override
    public void pause(){
    }

    @Override
    public void play(){
    }

    private void createFakeMetaData(){
    	fakeMetaData = new StreamMetaData();
    	// Fixed values used only when the source supplies no metadata; frame rate is not set here.
    	fakeMetaData.setVideoCodecID(7);
    	fakeMetaData.setAudioCodecID(10);
    	fakeMetaData.setAudioSampleRate(48000);
    	fakeMetaData.setAudioDataRate(160);
    	fakeMetaData.setAudioSampleSize(16);
    	fakeMetaData.setVideoDataRate(2500);
    	fakeMetaData.setEncoderName("Fake encoder");
    	fakeMetaData.setFrameRateSpecified(false);
    	fakeMetaData.setAudioChannels(2);
    	fakeMetaData.setWidth(1280);
    	fakeMetaData.setHeight(720);
    }

    @Override
    public PipelineType getPipelineType() {
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState() {
        return state;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
    	if(fakeMetaData != null){
    		return this.fakeMetaData;
    	}
        return videoStream.getStreamMetaData();
    }

	@Override
	public void onStatTimerEvent(StatEventType type) {
        // Checked first because delete sets the meter to null.
        if(isRemoved)
            return;
		// Only VIEWER and ALL events push a stat update, and only while PUBLISHED; the meter is
		// notified on every event.
		if(state.equals(PipelineState.PUBLISHED)){
			switch(type){
			case VIEWER :
			case ALL :
		        ViewerStatPackage statPackage =  createStatPackage(false);
		        if(statPackage != null)
		            videoStream.getApplication().pushStatData(statPackage.copy());
		        break;
			case PUBLISHER :
			case EXCEPTION :
			case USAGE :
			default : break;
			}
		}
		bwMeter.onTimerNotify();
	}

	private ViewerStatPackage createStatPackage(boolean isFinal){
		ViewerStatPackage statPackage = this.statPackage;
		// Sources of type CloudVideoStream never get viewer stats, so every push site skips on
		// null.
		if(videoStream instanceof CloudVideoStream)
			return null;
		// The first call creates and stores the package; later calls reuse it and update only data
		// usage and, when final, the end time and type.
		if(statPackage == null){
        	statPackage = new ViewerStatPackage();
        	// The ID joins five random characters and a cut timestamp with an underscore.
        	statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
        	statPackage.setDevice(Device.DESKTOP);
        	statPackage.setIpAddress(getSocketConnection().getTrueSocketAddress());
        	statPackage.setStreamKey(((IStreamPipeline)videoStream).getOriginalStreamKey());
        	statPackage.setCurrentTime(startTime);
        	statPackage.setType(StatPackageTypes.VIEWER_UPDATE);
        	this.statPackage = statPackage;
        }
		// Usage is the meter's running total of payload bytes received.
		statPackage.setDataUsage(this.getBWMeter().getTotalBytesReceived());
		if(isFinal){
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.VIEWER_END);
		}
        return statPackage;
	}

    @Override
    public void setID(int id){
        this.id = id;
    }

    @Override
    public int getID(){
        return this.id;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public int getAudioPacketCount() {
        return audioPacketCount;
    }

    @Override
    public int getVideoPacketCount() {
        return videoPacketCount;
    }

    @Override
    public int getDataPacketCount() {
        return dataPacketCount;
    }

    public void setIfAuthorizing(boolean isAuthorizing) {
        this.isAuthorizing = isAuthorizing;
    }

    public boolean getIfAuthorizing(){
        return this.isAuthorizing;
    }


    public boolean getIfAuthorized() {
        return this.isAuthorized;
    }

    public void setIfAuthorized(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    @Override
    public IApplication getApplication() {
        return this.application;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }

    @Override
    public MediaCache getMediaCache() {
        // Returns no MediaCache; the per-viewer queue is the separate VAMediaBuffer.
        return null;
    }

	@Override
	public HarnessType getHarnessType() {
		return HarnessType.RTMP_VIEWER;
	}

    @Override
    public boolean isClosed(){
        return this.isClosed;
    }

    public void delete(){
        // The isRemoved guard makes repeated calls from the socket callbacks, shutdown and
        // teardown do nothing after the first.
        if(isRemoved)
            return;
        isRemoved = true;
        if(!socketConnection.isClosed() && !socketConnection.isClosing())
            socketConnection.close();
        // After this, getSocketConnection returns null and getMediaPacketFromBuffer returns null.
        socketConnection = null;
        if(mediaCache != null)
            mediaCache.destory();
        if(bwMeter != null)
            bwMeter.destroy();
        mediaCache = null;
        bwMeter = null;
    }
    
    @Override
	public void onSocketClosing(int code, String reason, boolean remote) {
	}
}
