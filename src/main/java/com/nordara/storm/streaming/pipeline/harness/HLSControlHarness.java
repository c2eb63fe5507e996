/*
 * Connects one stream source to a WebSocket player wrapper and an HLS playback harness.
 * attachSource registers this harness in HLSController under a random link and sends the player
 * the playlist path; attachPlaybackConnection then switches to PUBLISHED and subscribes to the
 * source. Packets from the source are queued in a VAMediaBuffer and the wrapper's writer is woken;
 * packets handed back through createVideoPacket/createAudioPacket go into an MP4Muxer built with
 * this object as its sink, whose chunks arrive in onPacketCreation and go to the playback harness.
 * The volatile state, the isRemoving/isRemoved flags and the cached stat package are shared by all
 * these callbacks; attachSource must precede attachPlaybackConnection, and shutdown ends with
 * delete.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.controller.HLSController;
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

public class HLSControlHarness implements IOutputPipeline, IMuxerPipeline{
	
	private int id = 0;
	
	/**
	 * A progress message goes out on chunks 0, 20, 40 and so on, because the modulo check runs
	 * before the counter is incremented.
	 */
	private final int PLAYBACK_PROGRESS_ITERATIONS = 20;

	private MP4Muxer muxer;

	private WSPlayerWrapper wrapper;
	
	private int audioPacketCount = 0;
	
	private int videoPacketCount = 0;
	
	private int dataPacketCount = 0;
	
	/**
	 * Not reset by pause, play or a new playback connection, so the progress cadence continues
	 * across restarts.
	 */
	private int mp4ChunksCreated = 0;

	private ITransportPipeline videoStream;

	private ITransportPipeline copyVideoStream;
	
	private ViewerStatPackage statPackage;

	/**
	 * Packet intake is gated on this value: video and audio are accepted only while PUBLISHED,
	 * which play and attachPlaybackConnection set.
	 */
	private volatile PipelineState state = PipelineState.CONNECTING;
	
	private VAMediaBuffer mediaCache;
	
	private long startTime;

	private Logger logger;
	
	/**
	 * Set only at the end of delete; isClosed reports this flag.
	 */
	volatile boolean isRemoved = false;
	
	/**
	 * Set at the start of shutdown, so callbacks arriving during teardown return early before
	 * delete has finished.
	 */
	volatile boolean isRemoving = false;

	private BandwidthMeter bwMeter;

	private HLSPlaybackHarness hlsPlaybackHarness;
	
	/**
	 * True once this harness is registered as a target on the source; detachSource clears it, so
	 * the next playback connection registers again.
	 */
	private boolean isAttached = false;
	
	/**
	 * Set for every playback connection after the first, so only the first one sends the metadata
	 * message to the player.
	 */
	private boolean skipMetaData = false;

	public HLSControlHarness(WSPlayerWrapper wrapper){
		super();
		logger = LogManager.getLogger(HLSControlHarness.class);
		bwMeter = new BandwidthMeter();
		this.wrapper = wrapper;
		startTime = 0;
		this.state = PipelineState.INITIALIZED;
		firstPackageArrived = false;
		mediaCache = new VAMediaBuffer(this, 0);
		
	}
	
	/**
	 * The initializer runs before the constructor body, which resets this to false, so a new
	 * harness waits to prime its buffer on the first video packet.
	 */
	private boolean firstPackageArrived = true;

	
		
	private void createLinkingPackage(){
		
		JSONObject playAnswerPacket = new JSONObject();
		playAnswerPacket.put("packetID", StormPackets.PLAYBACK_LINKING_PACKET);
		
		JSONObject serverData = new JSONObject();
		serverData.put("linkingPacket", "awaitingForStart");
		
		playAnswerPacket.put("data", serverData);
		
		
	}
	
	@Override
	public void onVideoPacket(IVideoPacket videoPacket) {
				
		
		// Video arriving in any other state, such as HIBERNATED after pause, is dropped without
		// counting.
		if(state.equals(PipelineState.PUBLISHED)){		
						
			// First packet since play or attachPlaybackConnection: the buffer is primed so the new
			// MP4 stream opens with decoder configuration and a decodable frame.
			if(firstPackageArrived == false){
				// Without source metadata the packet is dropped and the flag stays false, so
				// priming is tried again on the next video packet.
				if(this.getStreamMetaData() == null){
					return;
				}
				firstPackageArrived = true;
				if(skipMetaData == false){
					JSONObject metaData = createMetaData(this.getStreamMetaData());
					this.wrapper.onPacketizerMessage(metaData);
				}
				// A fresh muxer per start gives each playback its own MP4 timeline; the previous
				// one is closed first.
				releaseMuxer();
				muxer = new MP4Muxer(new MP4Metadata(this.getStreamMetaData()), this, videoStream.getMediaCache().getFPSAnalyser(), false, false);
				
				// Priming order is video sequence header, last keyframe, the frames after it, then
				// audio sequence header; the headers and keyframe are copied with timestamp and
				// delta zeroed.
				if(videoStream.getMediaCache().getVideoSeqHeader() != null){
					IVideoPacket videoSequenceHeader = (IVideoPacket) videoStream.getMediaCache().getVideoSeqHeader().copy();						
					videoSequenceHeader.setTimestamp(0); videoSequenceHeader.setTimestampDelta(0);
					mediaCache.add(videoSequenceHeader);
				}	
				if(videoStream.getMediaCache().getLastKeyFrame() != null){
					IVideoPacket lastKeyFrame = (IVideoPacket) videoStream.getMediaCache().getLastKeyFrame().copy();					
					lastKeyFrame.setTimestamp(0); lastKeyFrame.setTimestampDelta(0);
					mediaCache.add(lastKeyFrame);
					
					// Intermediate frames are copied with their own timestamps; only the keyframe
					// and headers are reset to zero.
					Iterator<IMediaPacket> copy = videoStream.getMediaCache().getIntermediateFrames().iterator();
					ArrayList<IMediaPacket> tempList = new ArrayList<IMediaPacket>();					
					while(copy.hasNext()){
						IMediaPacket packet = copy.next();	
						// An intermediate frame is skipped if it shares the incoming packet's
						// backing array, or if it has the same ID. The incoming
						// packet is added once, below.
						if(packet.getPayload().array() == videoPacket.getPayload().array()){
							continue;
						}
						// This compares the ID the source gave the packet, before this method
						// renumbers it below.
						if(videoPacket.getID() == packet.getID()){
							continue;
						}
						tempList.add(packet.copy());
					}
					for(IMediaPacket packet : tempList){
						mediaCache.add(packet);
					}
				}
				if(videoStream.getMediaCache().getAudioSeqHeader() != null){
					IAudioPacket audioSequenceHeader = (IAudioPacket) videoStream.getMediaCache().getAudioSeqHeader().copy();						
					audioSequenceHeader.setTimestamp(0); audioSequenceHeader.setTimestampDelta(0);
					mediaCache.add(audioSequenceHeader);
				}
			}
									
			// IDs are renumbered from this harness's own counter, so the first accepted video
			// packet gets ID 1 regardless of its ID at the source.
			videoPacketCount++;
			videoPacket.setID(videoPacketCount);
			mediaCache.add(videoPacket);
			wakeWriter();
		}
	}	
	
	@Override
	public void onAudioPacket(IAudioPacket audioPacket) {
		// Audio is also held back until a video packet has primed the buffer, so no audio is
		// queued ahead of the headers and keyframe.
		if(state.equals(PipelineState.PUBLISHED) && firstPackageArrived){
			audioPacketCount++;
			audioPacket.setID(audioPacketCount);
			mediaCache.add(audioPacket);
			wakeWriter();
		}
	}
	
	@Override
	public void onDataPacket(IDatapacket dataPacket) {
		
		
	}

	private void wakeWriter() {		
		this.wrapper.wakeWriter();		
	}
	

	
	@Override
	public void onPacketCreation(ByteBuffer buffer) {
				
		// Chunks produced while teardown is under way are discarded without being metered or sent.
		if(isRemoved || isRemoving){
			return;
		}		
		
		// Bytes are counted in both this viewer's meter and the source's meter, using buffer
		// capacity rather than remaining bytes.
		bwMeter.addReceivedBytes(buffer.capacity());
		this.videoStream.getBWMeter().addReceivedBytes(buffer.capacity());		
		this.hlsPlaybackHarness.sendChunk(buffer);
		if(mp4ChunksCreated % PLAYBACK_PROGRESS_ITERATIONS == 0){		
			wrapper.onPacketizerMessage(createProgressData());
		}
		mp4ChunksCreated++;
					
	}
	
	@Override
	public void pause() {
		// Pausing stops intake, closes the muxer and drops queued packets; play later re-primes
		// from the source cache because it resets firstPackageArrived.
		logger.info("Paused for viewer: " + this.wrapper.getSocketConnection().getTrueSocketAddress());
		this.state = PipelineState.HIBERNATED;		
		releaseMuxer();
		if(mediaCache != null)
			mediaCache.clear();
	}
	
	@Override
	public void play() {
		// If the source is not publishing, the state stays as it was and nothing is resumed.
		if(videoStream.getState().equals(PipelineState.PUBLISHED)){
			logger.info("Play for viewer: " + this.wrapper.getSocketConnection().getTrueSocketAddress());
			firstPackageArrived = false;		
			this.state = PipelineState.PUBLISHED;
		} else{
			logger.warn("Could not play, since VideoStream is not in PUBLISH mode");
		}		
	}
	
	
	@SuppressWarnings("deprecation")
	private ViewerStatPackage createStatPackage(boolean isFinal) {
		
		// The package is created once and reused by later timer events; callers null the field
		// after pushing a final package so the next call starts a new one.
		ViewerStatPackage statPackage = this.statPackage;
		if(statPackage == null){
			statPackage = new ViewerStatPackage();
			statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));	
			statPackage.setDevice(Device.DESKTOP);
			statPackage.setIpAddress(getSocketConnection().getTrueSocketAddress());						
			statPackage.setStreamKey(((IStreamPipeline)videoStream).getOriginalStreamKey());
			statPackage.setCurrentTime(startTime);
			statPackage.setType(StatPackageTypes.VIEWER_UPDATE);		
			this.statPackage = statPackage;
		}
		
		// Data usage is the cumulative total from this viewer's meter, which onSourceStateChange
		// clears on PUBLISHED and after final packages.
		statPackage.setDataUsage(this.getBWMeter().getTotalBytesReceived());
			
		// A final package gets an end time and the VIEWER_END type; otherwise it stays
		// VIEWER_UPDATE.
		if(isFinal){
			statPackage.setEndTime(System.currentTimeMillis());
			statPackage.setType(StatPackageTypes.VIEWER_END);
		}
		
		return statPackage;
	}

	@Override
	public void onStatTimerEvent(StatEventType type) {
		if(isRemoved)
			return;
		// Stats are pushed only for VIEWER or ALL events while playing, but the meter is notified
		// on every event once the removal check passes.
		if(state.equals(PipelineState.PUBLISHED)){
			switch(type){
			case VIEWER:
			case ALL:
				videoStream.getApplication().pushStatData(createStatPackage(false).copy());
				break;
			default:
				break;			
			}
		}
		bwMeter.onTimerNotify();
	}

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
		// variableFS always carries the frame rate; frameRate is added only when the metadata
		// marks it as specified, with constFrameRate showing which case applies.
		if(metaData.isFrameRateSpecified()){
			serverData.put("frameRate", metaData.getFrameRate());
			serverData.put("constFrameRate", true);
		} else{
			serverData.put("constFrameRate", false);
		}
		serverData.put("encoder", metaData.getEncoderName());
				
		
		JSONObject metadataPackage = new JSONObject();
		metadataPackage.put("packetID", StormPackets.PLAYBACK_METADATA);
		metadataPackage.put("data", serverData);		
		return metadataPackage;
	}
	
	public JSONObject createProgressData(){
								
		JSONObject timeData = new JSONObject();
		// The muxer's total video duration is multiplied by 1000 and rounded up, e.g. 1.2344
		// becomes 1234.4 and then 1235.0; this reads this.muxer, so it needs a live muxer.
		timeData.put("playbackDuration", Math.ceil(this.muxer.getMuxerStats().getTotalVideoDuration()*1000.0));
		timeData.put("playbackStartTime", startTime);
		timeData.put("streamStartTime", videoStream.getSource().getStartTime());
		timeData.put("streamDuration", videoStream.getMediaCache().getLastFrameTimestamp());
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

	@Override
	public void onSourceStateChange(PipelineState newState) {
		if(isRemoved || isRemoving)
			return;
		
		switch(newState){
		
		case CLOSED:		
		case CLOSING:
		case ENDED:
		case ERROR:
			
			if(this.state.equals(PipelineState.PUBLISHED)){		
				this.wrapper.onPacketizerMessage(onStopMessage(newState));				
			}
			this.state = PipelineState.CLOSED;
			
			// The final stats go out before detachSource, because detaching nulls videoStream,
			// which the push goes through.
			if(statPackage != null){
				videoStream.getApplication().pushStatData(createStatPackage(true).copy());
				statPackage = null;				
				bwMeter.clear();
			}
			releaseMuxer();
			// detachSource leaves the state as CONNECTED, replacing the CLOSED set above.
			if(videoStream != null){
				detachSource();				
			}
			
			break;		
		// The source is still there but not publishing, so the harness stays attached and only the
		// muxer and stats are finished.
		case NOT_PUBLISHED:
			if(this.state.equals(PipelineState.PUBLISHED)){			
				this.wrapper.onPacketizerMessage(onStopMessage(newState));
			}
			this.state = PipelineState.NOT_PUBLISHED;		
			releaseMuxer();
			
			if(statPackage != null){
				videoStream.getApplication().pushStatData(createStatPackage(true).copy());
				statPackage = null;				
				bwMeter.clear();
			}
			break;	
		// Both UNPUBLISHED and AWAITING are recorded locally as UNPUBLISHED.
		case UNPUBLISHED:
		case AWAITING:
			if(this.state.equals(PipelineState.PUBLISHED)){			
				this.wrapper.onPacketizerMessage(onStopMessage(newState));
			}
			this.state = PipelineState.UNPUBLISHED;			
			releaseMuxer();
			
			if(statPackage != null){
				videoStream.getApplication().pushStatData(createStatPackage(true).copy());
				statPackage = null;				
				bwMeter.clear();
			}
			break;	
		// A new publish starts fresh accounting: the meter and cached package are cleared, and a
		// new VIEWER_UPDATE package is pushed at once.
		case PUBLISHED:
			bwMeter.clear();
			statPackage = null;
			videoStream.getApplication().pushStatData(createStatPackage(false).copy());
			break;
		default:
			break;	
		}		
		
		wrapper.onSourceStateChange(newState);
	}

	@Override
	public ITransportPipeline attachSource(ITransportPipeline source) {
		// startTime is reset on every call, even when a source is already attached and nothing
		// else changes.
		startTime = System.currentTimeMillis();
		if(this.videoStream == null){
			logger.info("Attaching new source for: " + this.wrapper.getSocketConnection().getTrueSocketAddress());
			this.videoStream = source;
			this.copyVideoStream = source;
			// The hash is both the key this harness is registered under in HLSController and the
			// link parameter of the path; e.g. application "live" and key "abc" give
			// "storm_hls/v2/live/abc.m3u8?link=<hash>&startTime=<millis>".
			String randomHash = RandomStringGenerator.generateString(10);	
			IStreamPipeline streamPipeline = (IStreamPipeline) source;
			// getApplication reads videoStream, so the path can be built only after the source is
			// stored above.
			final String path = "storm_hls/v2/" + this.getApplication().getName() + "/" + streamPipeline.getStreamKey() + ".m3u8" 
					+ "?link=" + randomHash + "&startTime=" + startTime ;
			HLSController.addLink(randomHash, this);
						
			JSONObject playAnswerPacket = new JSONObject();
			playAnswerPacket.put("packetID", StormPackets.PLAYBACK_LINKING_PACKET);
			
			JSONObject serverData = new JSONObject();
			serverData.put("path", path);
			
			playAnswerPacket.put("data", serverData);
						
			if(!isRemoved && !isRemoving){
			wrapper.onPacketizerMessage(playAnswerPacket);
			}
			
		}	
		return this;
	}
	
	
	/**
	 * Needs attachSource to have set videoStream, since the first call registers on it; each call
	 * resets firstPackageArrived so the new connection gets a freshly primed buffer.
	 */
	public void attachPlaybackConnection(HLSPlaybackHarness playbackHarness) {
		firstPackageArrived = false;	
		hlsPlaybackHarness = playbackHarness;
		state = PipelineState.PUBLISHED;
		// Only the first playback connection for a source registers this harness as a target on it.
		// Later ones reuse that registration.
		if(isAttached == false){
			skipMetaData = false;
			this.videoStream.attachTarget(this);
		} else{
			skipMetaData = true;
		}
		isAttached = true;
	
	}

	
	@Override
	public void detachSource() {
		// Safe to call twice: the second call only resets the state to CONNECTED.
		if(this.videoStream != null){			
			videoStream.detachTarget(this);		
			this.videoStream = null;
			isAttached = false;
		}
		this.state = PipelineState.CONNECTED;		
	}
	
	@Override
	public void createVideoPacket(IVideoPacket videoPacket) {
		// Packets are dropped while no muxer exists, e.g. after pause or a source state change
		// released it, until the next video packet primes a new one.
		if(muxer != null && !isRemoved && !isRemoving){
			muxer.pushPacket(videoPacket);
		}
	}

	@Override
	public void createAudioPacket(IAudioPacket audioPacket) {
		if(muxer != null && !isRemoved && !isRemoving){		
			muxer.pushPacket(audioPacket);
		}
	}
	
	@Override
	public void onMetadata(StreamMetaData metaData) {	
		if(isRemoved || isRemoving)
			return;
		
		wrapper.onPacketizerMessage(createMetaData(metaData));
	}
	
	@Override
	public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit)
			throws InterruptedException {
		// Callers get null both when the poll times out and once teardown has begun or the buffer
		// was destroyed.
		if(mediaCache == null || isRemoved || isRemoving)
			return null;
		
		return mediaCache.poll(timeout, unit);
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
	public BandwidthMeter getBWMeter() {	
		return bwMeter;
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
		return wrapper.getSocketConnection();
	}
	
	@Override
	public boolean isClosed() {	
		return isRemoved;
	}

	@Override
	public void makeError() {		
		
	}

	@Override
	public HarnessType getHarnessType() {		
		return HarnessType.STORM_HLS;
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return videoStream != null ? this.videoStream.getStreamMetaData() : null;
	}

	@Override
	public boolean isInternal() {		
		return false;
	}
	
	private void releaseMuxer() {
		if(muxer != null)
			muxer.closeMuxer();
		muxer = null;
	}

	@Override
	public void setID(int id) {
		// Only the first non-zero ID sticks; later calls are ignored, and calling with 0 leaves
		// the ID open.
		if(this.id == 0){
			this.id = id;
		}
	}

	@Override
	public int getID() {
		return this.id;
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
	public ITransportPipeline getSource() {
		return videoStream;
	}

	@Override
	public IApplication getApplication() {		
		// Null until a source is attached and again after detachSource.
		return videoStream != null ? videoStream.getApplication() : null;
	}
	
	@Override
	public void sendPacket(ByteBuffer frame) {
		
	}

	@Override
	public MediaCache getMediaCache() {		
		return null;
	}

	@Override
	public void shutdown() {
		// Raised first so concurrent callbacks stop before the final stats are pushed and
		// resources are released.
		isRemoving = true;		
		logger.info("Shutting down MSEPlayback for WSWrapper");
		if(statPackage != null){
			videoStream.getApplication().pushStatData(createStatPackage(true).copy());
			statPackage = null;			
		}
		if(videoStream != null){
			// Detaches directly rather than through detachSource, so videoStream and state are
			// left as they were.
			videoStream.detachTarget(this);			
		}
		this.delete();
		
	}
	
	/**
	 * Idempotent through isRemoved; after it runs, the wrapper, buffer and muxer are gone and
	 * methods that use the wrapper can no longer run.
	 */
	public void delete(){
		// already removed, nothing to release
		if(isRemoved == true){
			return;
		}
		if(muxer != null){
			muxer.closeMuxer();
		}
		if(mediaCache != null){
			mediaCache.destory();
		}
		if(bwMeter != null){
			bwMeter.destroy();
		}
		mediaCache = null;
		wrapper = null;
		statPackage = null;
		muxer = null;
		copyVideoStream = null;				
		isRemoved = true;
	}

	@Override
	public long getStartTime() {		
		return startTime;
	}	
}
