/*
 * Pushes a live stream from a local source pipeline to a remote RTMP server, acting as a
 * publishing client. The constructor registers the harness as a target of the source and prepares
 * the socket. Once the socket opens, server command replies move state from CONNECTING to
 * CONNECTED to PUBLISHED. After publishing, source video and audio packets are queued in
 * mediaCache, and encoded RTMP frames are queued in writerBuffer. Both queues are exposed to the
 * HarnessWriter that wakeWriter submits to the sender pool. Socket close, a terminal source state
 * and shutdown all end in delete, which is guarded by isRemoved so it runs once.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.util.ByteBufferUtils;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPlaybackBuilder;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.ViewerStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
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
import com.nordara.storm.streaming.pipeline.source.SourceType;
import com.nordara.storm.streaming.pipeline.stream.VideoStream;
import com.nordara.utilities.charset.RandomStringGenerator;
import com.nordara.utilities.strings.QueryParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTMPPushHarness extends AbstractRTMPSocketClient implements ITransportPipeline, IOutputPipeline {
	private int id = 0;
	private Logger logger;
	/**
	 * Volatile because it is written by socket callbacks and read by source media callbacks. Media
	 * is accepted only while it is PUBLISHED.
	 */
	private volatile PipelineState state = PipelineState.NOT_CONNECTED;
	private SourceType sourceType = SourceType.RTMP_CLIENT;
	private boolean isAuthorized = false;
	private boolean isAuthorizing = false;
	private BandwidthMeter bwMeter;
	private ITransportPipeline videoStream;
	private AuthData authData;
	/**
	 * Media packets from the source waiting to be turned into RTMP frames, drained through
	 * getMediaPacketFromBuffer.
	 */
	private VAMediaBuffer mediaCache;
	/**
	 * Outgoing RTMP frames in the order they must reach the server: the chunk size, then connect,
	 * stream setup, publish, metadata and media.
	 */
	private RTMPWriterBuffer writerBuffer;
	private HarnessWriter writer;

	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * Set once teardown starts. After that onMessage drops incoming frames, and the teardown paths
	 * in onSourceStateChange and shutdown skip.
	 */
	volatile boolean isRemoving = false;
	private String host;
	/**
	 * Set only by delete; it makes delete a no-op on later calls and stops stat reporting.
	 */
	volatile boolean isRemoved = false;
	/**
	 * Starts true and is cleared when publishing succeeds. The next video packet then queues the
	 * decoder headers and sets it back to true. Audio is accepted only while it is true, so audio
	 * arriving between publish and the first video packet is dropped.
	 */
	private boolean firstPackageArrived = true;
	
	/**
	 * Reported by isClosed() and checked by delete before it closes the socket.
	 */
	volatile boolean isClosed = false;

	// Timestamps
	private int videoTimestamp = 0;
	/**
	 * Running sums of source timestamp deltas, giving each outgoing frame a timestamp that starts
	 * from zero at publish time.
	 */
	private int audioTimestamp = 0;
	/**
	 * Taken when the first video packet after publishing is queued; used as the viewer start time
	 * in stats.
	 */
	private long startTime;
	private ViewerStatPackage statPackage;
	/**
	 * Step of the ADOBE auth exchange. At 0 onOpen sends only the user name; at 1, set when the
	 * server answers with needauth, it sends salt, opaque, challenge and the computed response.
	 */
	private int adobeAuthLevel = 0;
	/**
	 * Set after a needauth error so the following onClose reconnects instead of tearing the
	 * harness down.
	 */
	private boolean restartOnClose = false;


	/**
	 * The socket only starts running once the instance is run on a thread, as the static factories
	 * do. Until then the state stays INITIALIZED.
	 */
	public RTMPPushHarness(String host, String applicationName, String streamKey, AuthData authData, ITransportPipeline streamPipeline) {
		logger = LogManager.getLogger(RTMPPushHarness.class);
		logger.info("Creating new RTMP Push Client: \"" + host + "/" + applicationName + "/" + streamKey + "\" (Auth-method: " + authData.getAuthMethod() + ")");
		this.host = host;
		this.authData = authData;
		
		this.state = PipelineState.INITIALIZED;
		this.videoStream = streamPipeline;
		this.bwMeter = new BandwidthMeter();
		this.streamKey = streamKey;
		this.applicationName = applicationName;
		// Registers for source callbacks; every teardown path except shutdown detaches again.
		streamPipeline.attachTarget(this);
		this.mediaCache = new VAMediaBuffer(this, 0);
		this.writerBuffer = new RTMPWriterBuffer(this);
		this.writer = new HarnessWriter(this);
		// A malformed host is logged and the harness is detached from the source.
		try {
			create(new URI(this.host), this.applicationName, streamKey);
		} catch (URISyntaxException e) {
			logger.error("Error while creating new RTMP Push Client: \"" + host + "/" + this.applicationName + "/" + streamKey + "\"", e);
			streamPipeline.detachTarget(this);
			this.state = PipelineState.CLOSED;
		}
	}

	@Override
	public void onOpen(IServerHandshake handshakedata) {
		this.state = PipelineState.CONNECTING;
		String modApplicationName = this.applicationName;
		if (authData!=null) {
			switch (authData.getAuthMethod()) {
			case TOKEN:
				modApplicationName = modApplicationName + "?token=" + authData.getToken();
				break;
			case CREDENTIALS:
				modApplicationName = modApplicationName + "?username=" + authData.getUsername() + "&password=" + authData.getPassword();
				break;
			case ADOBE:
				if (adobeAuthLevel==0) {
					modApplicationName = modApplicationName + "?authmod=adobe&user=" + authData.getUsername();
					adobeAuthLevel++;
				} else if (adobeAuthLevel==1) {
					modApplicationName = modApplicationName + "?authmod=adobe&user=" + authData.getUsername() + "&salt=" + authData.getSalt() + "&opaque=" + authData.getOpaque() + "&challenge=" + authData.getChallenge() + "&response=" + authData.getCalculatedResponse();
				}
				break;
			default:
				break;		
			}
		}
		IRTMPFrame setChunkSize = new RTMPSetChunkFrame(4096);
		IRTMPFrame connectFrame = RTMPAuthFrameBuilder.createAMF0PushConnect(modApplicationName, getRemoteHost(), getRemotePort(), 3, 0);
		// The chunk-size frame is queued ahead of connect so the server learns the 4096-byte chunk
		// size before any larger message arrives.
		writerBuffer.add(setChunkSize);
		writerBuffer.add(connectFrame); 
		wakeWriter();
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		if (this.restartOnClose) {
			this.restartOnClose = false;
			logger.info("Restarting connection with: \"" + streamKey + "\"");
			this.reset();
			this.connect();			
		} else {
			isRemoving = true;
			logger.info("Socket closed: \"" + streamKey + "\" (remote: " + remote + ")");
			this.state = PipelineState.CLOSED;
			if (this.videoStream!=null) this.videoStream.detachTarget(this);
			this.delete();
		}
	}


	@Override
	public void onError(Exception ex) {
	}

	/**
	 *	Polls the next media packet from the buffer, waiting at most the given timeout.
	 *	Returns null if there is no buffer.
	 */
	@Override
	public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
		if (mediaCache!=null) {
			return mediaCache.poll(timeout, unit);			
		} else return null;

	}

	@Override
	public ByteBuffer getPacketFromQueue() {
		// Next encoded frame waiting in writerBuffer, if any; sendPacket writes such bytes to the
		// socket.
		return writerBuffer.pool();
	}

	@Override
	public void sendPacket(ByteBuffer buffer) {
		this.write(buffer);
	}

	/**
	 * 
	 * WakeWriter: Launches the client's writing thread if not already running
	 * 
	 */
	private void wakeWriter() {
		if (!writer.isRunning()) {
			writer.setRunning();
			ThreadPoolManager.getSenderThreads().execute(writer);
		}
	}


	@Override
	public void onMessage(IRTMPFrame frame) {
		if (this.isRemoved || this.isRemoving) return;
		switch(frame.getRTMPFrameType()) {
		case DATA_AMF0:
			parseAMF0Data(frame);
			break;
		case COMMAND_AMF0:
			parseAMF0CommandMessages(frame);
			break;
		case USER_CONTROL_MESSAGE:
			parseUserControlMessage(frame);
			break;
		default:
			break;
		}
	}

	private void parseUserControlMessage(IRTMPFrame frame) {
		// Only ping requests are answered. The pong carries the current time cut to four bytes and
		// is sent directly with sendFrame, bypassing writerBuffer.
		RTMPUserControlFrame userControlFrame = (RTMPUserControlFrame) frame;
		if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.PING_REQUEST)) {
			RTMPUserControlFrame pongFrame = new RTMPUserControlFrame(RTMPUserControlType.PING_RESPONSE, ByteBufferUtils.timestampTo4Bytes(System.currentTimeMillis()).getInt());
			this.sendFrame(pongFrame);
		}
	}

	// NO AMF0 Data frames(METADATA, SHARED OBJECT, ETC) YET
	private void parseAMF0Data(IRTMPFrame frame) {}


	/**
	 * 
	 * Parses AMF Command Messages
	 * 
	 * Connection states
	 * STATE: CONNECTING -> SEND: releaseStream, fcPublish, createStream
	 * STATE: CONNECTED -> SEND: publishFrame
	 * 
	 */
	private void parseAMF0CommandMessages(IRTMPFrame frame) {
		// Element 0 of the command is its name and element 3 its info object. A connect success
		// while CONNECTING queues releaseStream, fcPublish and createStream. Any later _result
		// while CONNECTED queues a publish frame. A non-error onStatus while CONNECTED queues
		// metadata and switches to PUBLISHED. An _error carrying a needauth description arms the
		// ADOBE retry.
		RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame) frame;
		logger.info("New RTMP Command: " + commandFrame.getCommand().get(0) + " for stream \"" + this.streamKey +"\"");
		if (commandFrame.getCommand().get(0).equals("_result") && this.state.equals(PipelineState.CONNECTING)) {
			Amf0Object amfOObject = (Amf0Object) commandFrame.getCommand().get(3);
			String code = (String) amfOObject.get("code");
			// Any other connect code is only logged, and the state stays CONNECTING.
			if (code.equals("NetConnection.Connect.Success")) {
				logger.info("Code: " + code + " for stream \"" + this.streamKey +"\"");
				this.state = PipelineState.CONNECTED;
				IRTMPFrame releaseStream = RTMPAuthFrameBuilder.releasesStreamFrame(this.streamKey, 3, 0);
				IRTMPFrame fcPublish = RTMPAuthFrameBuilder.fcPublishFrame(this.streamKey, 3, 0);
				IRTMPFrame createStream = RTMPAuthFrameBuilder.createStreamFrame(3, 0);
				writerBuffer.add(releaseStream);
				writerBuffer.add(fcPublish);
				writerBuffer.add(createStream);
				wakeWriter();
			} else {
				logger.warn("Incorrect code: " + code + " for stream \"" + this.streamKey + "\"");
			}

		} else if (commandFrame.getCommand().get(0).equals("_result") && this.state.equals(PipelineState.CONNECTED)) {
			// Send Publish Packet - put onto writer buffer
			IRTMPFrame publishFrame = RTMPAuthFrameBuilder.publishFrame(this.streamKey, this.applicationName, 4, 1);
			writerBuffer.add(publishFrame);
			wakeWriter();
		} else if (commandFrame.getCommand().get(0).equals("onStatus") && this.state.equals(PipelineState.CONNECTED)) {
			try {
				// A cast or lookup failure on the info object is caught below and only logged,
				// leaving the state CONNECTED.
				HashMap<String, String> values = (HashMap<String, String>)commandFrame.getCommand().get(3);
				// Send Metadata
				if (!values.get("level").equals("error")) {
					logger.info("Code: " + commandFrame.getCommand() + " for stream \"" + this.streamKey +"\"");
					StreamMetaData metaData = videoStream.getStreamMetaData();
					metaData.setEncoderName("Storm");
					writerBuffer.add(RTMPPlaybackBuilder.createMetaData(videoStream.getStreamMetaData(), 5, 1));
					// Clearing the flag arms the header priming in onVideoPacket for the first
					// video packet after publishing.
					firstPackageArrived = false;
					state = PipelineState.PUBLISHED;
					wakeWriter();
				} else {
					logger.warn("Error while trying to push RTMP Connection for \"" + this.streamKey + "\"");
					logger.warn("Code: \"" + values.get("code") + "\", Reason: \"" + values.get("description") + "\"");
				}

			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		} 
		
		// Checked apart from the chain above, so an _error is handled in any state.
		if (commandFrame.getCommand().get(0).equals("_error")) {
			try {
				HashMap<String, String> values = (HashMap<String, String>)commandFrame.getCommand().get(3);
				String description = values.get("description");
				logger.warn("Error while trying to push RTMP Connection for \"" + this.streamKey + "\"");			
				logger.warn("Code: \"" + values.get("code") + "\", Reason: \"" + description + "\"");
				// Adobe Pseudo Match
				if (description.indexOf("?reason=needauth")>0) {
					HashMap<String, String> parameters = QueryParser.parseQuery(description.substring(description.indexOf("?reason=needauth")-1));				
					authData.setSalt(parameters.get("salt"));
					authData.setChallenge(parameters.get("challenge"));
					authData.setOpaque(parameters.get("opaque"));
					adobeAuthLevel = 1;
					// With restartOnClose set, the onClose that follows this close reconnects at
					// adobeAuthLevel 1 instead of deleting the harness.
					this.close();
					restartOnClose = true;
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}


	@Override
	public void onSourceStateChange(PipelineState newState) {
		switch(newState) {
		case ERROR:
		case HIBERNATED:
		case CLOSING:
		case CLOSED:
			if (!this.isRemoving) {
				this.isRemoving = true;
				logger.info("Closing RTMPPush Connection for \"" + streamKey + "\"");
				if (!this.isClosed() && !this.isClosing()) {
					this.close();
				}
				this.videoStream.detachTarget(this);
				this.state = PipelineState.CLOSED;
				this.delete();
			}
			break;
		default: break;
		}
	}


	@Override
	public void onVideoPacket(final IVideoPacket videoPacket) {
		if (state.equals(PipelineState.PUBLISHED)) {
			if (!firstPackageArrived) {
				startTime = System.currentTimeMillis();	
				firstPackageArrived = true;
				IVideoPacket videoSequenceHeader = ((IVideoPacket)videoStream.getMediaCache().getVideoSeqHeader().copy());
				videoSequenceHeader.setTimestamp(0);
				videoSequenceHeader.setTimestampDelta(0);
				mediaCache.add(videoSequenceHeader);

				IVideoPacket lastKeyFrame = ((IVideoPacket)videoStream.getMediaCache().getLastKeyFrame().copy());
				lastKeyFrame.setTimestamp(0);
				lastKeyFrame.setTimestampDelta(0);
				mediaCache.add(lastKeyFrame);
				if (videoStream.getMediaCache().getAudioSeqHeader()!=null) {
					IAudioPacket audioSequenceHeader = ((IAudioPacket)videoStream.getMediaCache().getAudioSeqHeader().copy());
					audioSequenceHeader.setTimestamp(0);
					audioSequenceHeader.setTimestampDelta(0);
					mediaCache.add(audioSequenceHeader);
				} else {
					logger.warn("Missing Audio Sequence Header for: " + this.streamKey);
				}

			}			
			this.videoPacketCount++;
			videoPacket.setID(videoPacketCount);
			// Bytes are counted as received at the point the source hands them in; this total
			// later becomes the stat package's data usage.
			this.bwMeter.addReceivedBytes(videoPacket.getPayloadSize());
			mediaCache.add(videoPacket);
			wakeWriter();
		}
	}


	@Override
	public void onAudioPacket(final IAudioPacket audioPacket) {
		if (state.equals(PipelineState.PUBLISHED) && firstPackageArrived) {
			this.audioPacketCount++;
			audioPacket.setID(audioPacketCount);
			this.bwMeter.addReceivedBytes(audioPacket.getPayloadSize());
			mediaCache.add(audioPacket);
			wakeWriter();
		}

	}


	@Override
	public void onDataPacket(IDatapacket dataPacket) {
	}

	@Override
	public void createVideoPacket(IVideoPacket videoPacket) {
		ByteBuffer newPayload = videoPacket.copyPayload();
		int timestampDelta = videoPacket.getTimestampDelta()!=null ? videoPacket.getTimestampDelta() : 0;
		videoTimestamp += timestampDelta;
		int timestamp = videoTimestamp;
		int frameDuration = (int) Math.round((double)1/this.getStreamMetaData().getFrameRate()*1000);
		RTMPVideoFrame frame = new RTMPVideoFrame(newPayload, 5, timestamp, timestampDelta, frameDuration);		
		writerBuffer.add(frame);
	}


	@Override
	public void createAudioPacket(IAudioPacket audioPacket) {
		int timestampDelta = audioPacket.getTimestampDelta()!=null ? audioPacket.getTimestampDelta() : 0;
		audioTimestamp += timestampDelta;
		int timestamp = audioTimestamp;
		ByteBuffer newPayload = audioPacket.copyPayload();
		FLVAudioPacket flvAudioPacket = (FLVAudioPacket)audioPacket;
		int frameDuration = (int) Math.round((double)flvAudioPacket.getAudioSamples()/this.getStreamMetaData().getAudioSampleRate()*1000);
		RTMPAudioFrame frame = new RTMPAudioFrame(newPayload, 6, timestamp, timestampDelta, frameDuration);		
		writerBuffer.add(frame);
	}


	@Override
	public void pause() {}
	@Override
	public void play() {}
	
	@Override
	public void shutdown() {
		if (!this.isRemoved && !this.isRemoving) {
			this.isRemoving = true;
			logger.info("Shutting down RTMP Push stream \"" + this.streamKey +"\"");
			this.state = PipelineState.CLOSED;
			this.delete();
		}
	}
	@Override
	public void makeError() {}
	@Override
	public IApplication getApplication() {
		return this.videoStream.getApplication();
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
		return this.bwMeter;
	}
	@Override
	public StreamMetaData getStreamMetaData() {
		return this.videoStream.getStreamMetaData();
	}
	@Override
	public void setID(int id) {
		this.id = id;
	}
	@Override
	public int getID() {
		return this.id;
	}
	@Override
	public void onStatTimerEvent(StatEventType type) {
		if (!this.isRemoved) {
			if (state.equals(PipelineState.PUBLISHED) ) {
				switch(type) {
				case VIEWER:
				case ALL:
					videoStream.getApplication().pushStatData(createStatPackage(false).copy());
					break;
				default: break;
				}
			}
			this.bwMeter.onTimerNotify();
		}

	}
	/*****************************
	 * 
	 * This code is VIEWER SPECIFIC code
	 * 
	 *****************************/
	private ViewerStatPackage createStatPackage(boolean isFinal) {
		ViewerStatPackage statPackage = this.statPackage;
		if (statPackage==null) {
			statPackage = new ViewerStatPackage();
			statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
			statPackage.setDevice(Device.DESKTOP);
			statPackage.setIpAddress(this.getSocketConnection().getTrueSocketAddress());
			statPackage.setStreamKey(((VideoStream)videoStream).getStreamKey());
			statPackage.setCurrentTime(this.startTime);
			statPackage.setType(StatPackageTypes.VIEWER_UPDATE);
			this.statPackage = statPackage;
		}
		statPackage.setDataUsage(this.getBWMeter().getTotalBytesReceived());
		if (isFinal) {
			statPackage.setEndTime(System.currentTimeMillis());
			statPackage.setType(StatPackageTypes.VIEWER_END);			
		}
		return statPackage;
	}
	

	@Override
	public boolean isInternal() {
		return false;
	}
	@Override
	public int getAudioPacketCount() {
		return this.audioPacketCount;
	}
	@Override
	public int getVideoPacketCount() {
		return this.videoPacketCount;
	}
	@Override
	public int getDataPacketCount() {
		return this.dataPacketCount;
	}
	public void setIfAuthorizing(boolean isAuthorizing) {
		this.isAuthorizing = isAuthorizing;
	}

	public boolean getIfAuthorizing() {
		return this.isAuthorizing;
	}

	public boolean getIfAuthorized() {
		return this.isAuthorized;
	}

	public void setIfAuthorized(boolean isAuthorized) {
		this.isAuthorized = isAuthorized;
	}

	@Override
	public ISocketConnection getSocketConnection() {
		// The harness is its own socket connection, so the stat package's address comes from this
		// client's socket.
		return this;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void addEventListener(SocketEventType event, ISocketEventHandler handler) {}

	@Override
	public void dispatchEvent(SocketEventType event) {}

	@Override
	public MediaCache getMediaCache() {
		// The harness keeps no cache of its own; its primed packets come from the source's cache.
		return null;
	}

	@Override
	public ITransportPipeline attachSource(ITransportPipeline source) {
		return this;
	}

	@Override
	public ITransportPipeline getSource() {
		return null;
	}

	@Override
	public void detachSource() {}

	@Override
	public void onMetadata(StreamMetaData metaData) {}

	@Override
	public void attachTarget(ITransportPipeline pipeline) {}

	@Override
	public void detachTarget(ITransportPipeline pipeline) {}

	public void onSocketClosing(int code, String reason, boolean remote) {}

	@Override
	public HarnessType getHarnessType() {
		return HarnessType.RTMP_PUSH;
	}

	@Override
	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * The meter is destroyed and nulled, the socket is closed unless it is already closed or
	 * closing, and the source reference is dropped. isRemoved makes later calls return at once.
	 */
	public void delete() {
		if (this.isRemoved) return;
		if (this.bwMeter!=null) this.bwMeter.destroy();			
		this.bwMeter = null;	
		if (!isClosed && !this.isClosing()) this.close();
		this.isRemoved = true;
		videoStream = null;
	}
	
	/**
	 * Each factory builds the harness and runs it on a new thread named "RTMPPush Client", which
	 * starts the connection; the factories differ only in the AuthData passed in.
	 */
	public static RTMPPushHarness createWithNoAuth(String hostname, String applicationName, String streamName, IStreamPipeline streamPipeline) {
		RTMPPushHarness rtmpPushHarness = new RTMPPushHarness(hostname, applicationName, streamName, new AuthData(), streamPipeline);
		Thread clientThread = new Thread(rtmpPushHarness);
		clientThread.setName("RTMPPush Client");
		clientThread.start();
		return rtmpPushHarness;
	}

	public static RTMPPushHarness createWithCredentials(String hostname, String applicationName, String streamKey, String username, String password, IStreamPipeline streamPipeline) {
		// Credentials go into the connect query as username and password parameters.
		RTMPPushHarness rtmpPushHarness = new RTMPPushHarness(hostname, applicationName, streamKey, new AuthData(username, password, AuthMethod.CREDENTIALS), streamPipeline);
		Thread clientThread = new Thread(rtmpPushHarness);
		clientThread.setName("RTMPPush Client");
		clientThread.start();
		return rtmpPushHarness;
	}

	public static RTMPPushHarness createWithToken(String hostname, String applicationName, String streamKey, String token, IStreamPipeline streamPipeline) {
		// The token goes into the connect query as the token parameter.
		RTMPPushHarness rtmpPushHarness = new RTMPPushHarness(hostname, applicationName, streamKey, new AuthData(token), streamPipeline);
		Thread clientThread = new Thread(rtmpPushHarness);
		clientThread.setName("RTMPPush Client");
		clientThread.start();
		return rtmpPushHarness;
	}

	public static RTMPPushHarness createWithAdobe(String hostname, String applicationName, String streamKey, String username, String password,IStreamPipeline streamPipeline) {
		// The ADOBE method starts at level 0, so the first connect sends only the user name and
		// waits for the server's needauth challenge.
		RTMPPushHarness rtmpPushHarness = new RTMPPushHarness(hostname, applicationName, streamKey, new AuthData(username, password, AuthMethod.ADOBE), streamPipeline);
		Thread clientThread = new Thread(rtmpPushHarness);
		clientThread.setName("RTMPPush Client");
		clientThread.start();
		return rtmpPushHarness;
	}


}
