/*
 * Serves one cluster peer over a WebSocket connection as an output pipeline. On attach it queues a
 * server handshake, then handles JSON text frames whose packetID selects either an auth request or
 * a latency report. A successful auth is checked against the cluster secret and is accepted only
 * by origin-type applications; it looks up a stream by key and registers this wrapper as its
 * target, after which incoming video and audio packets are numbered and the writer is woken.
 * Outgoing JSON is queued in writerBuffer and drained by a HarnessWriter running on the sender
 * thread pool through getPacketFromQueue and sendPacket. Socket close or error calls delete, which
 * detaches from the stream and stops the writer.
 */
package com.nordara.storm.server.sockets.wrappers;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.storm.Config;
import com.nordara.storm.controller.ClusterController;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.StormPackets;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.WSWriterBuffer;
import com.nordara.storm.streaming.pipeline.harness.HarnessType;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class WSClusterStreamWrapper implements ISocketWrapper, IOutputPipeline, IStreamUpdateListener {

    private int id;
	private URLAddress urlAddress;
    private ISocketConnection socketConnection;
    /**
     * Starts as CONNECTED and no method here assigns it, so getState returns CONNECTED for the
     * wrapper's whole life; volatile makes reads from other threads see the current value.
     */
    private volatile PipelineState state = PipelineState.CONNECTED;
	private WSWriterBuffer writerBuffer;
	private IApplication application;
	private HarnessWriter writer;
	private String userAgent;
    private BandwidthMeter bwMeter;
    /**
     * Running counters used as packet IDs: each is incremented before setID, so the first packet
     * of a kind gets ID 1.
     */
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;
    /**
     * The isRemoving and isRemoved flags make delete return early on a second call, for example
     * when an error is followed by a close; volatile lets socket and writer threads see the
     * change.
     */
    volatile boolean isClosed = false;
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;
    /**
     * Becomes true only after a matching cluster auth key, and a later failed attempt does not
     * reset it; it gates latency reports.
     */
    private boolean isAuthorized = false;

    private ITransportPipeline videoStream;
    private Logger logger;
    /**
     * Serialises wakeWriter's check-then-start so that two threads cannot both submit the writer.
     */
    private final Lock lock = new ReentrantLock();
    private long startTime=0;
    private Object synchObject = new Object();
    private double reportedLatency = 0;
    /**
     * Starts true, so onAudioPacket numbers audio packets from the start.
     */
    private boolean firstPackageArrived = true;

    private String streamKey;


    /**
     * socketConnection stays null until onWrapperAttach, so sendPacket and the close log need the
     * attach to happen first; the writer and buffer are both bound to this instance.
     */
    public WSClusterStreamWrapper(IApplication application, URLAddress urlAddress) {
        this.bwMeter = new BandwidthMeter();
        this.writerBuffer = new WSWriterBuffer(this);
        this.logger = LogManager.getLogger(WSClusterStreamWrapper.class);
		this.urlAddress = urlAddress;
		this.application = application;
        this.startTime = System.currentTimeMillis();
		this.writer = new HarnessWriter(this);


    }

    @Override
    public void shutdown() {

    }

    @Override
    public void makeError() {

    }

    @Override
    public void onWrapperAttach(ISocketConnection conn) {
		// Stored before anything is queued, because the writer sends through this connection once
		// it is woken.
		socketConnection = conn;
		logger.info("New Cluster Wrapper Created for client: " + conn.getTrueSocketAddress());
		JSONObject serverData = new JSONObject();
		serverData.put("name",Config.getIdentitySettings().getServerName());
		serverData.put("group",Config.getIdentitySettings().getGroupName());
		serverData.put("version","2.4");
		serverData.put("branch","Showup");
		serverData.put("protocolVer",1);
		// The server time is epoch milliseconds at attach, which lets the peer compare clocks.
		serverData.put("serverTime",System.currentTimeMillis());
		JSONObject initialPackage = new JSONObject();
		initialPackage.put("packetID",StormPackets.SERVER_HANDSHAKE_PACKET);
		initialPackage.put("data",serverData);
		writerBuffer.add(initialPackage);
		// The handshake is sent without waiting for any media packet to arrive.
		wakeWriter();
    }

    @Override
    public void onSocketMessage(IFramedata frame) {

    	// Frames of any other protocol are dropped without a log; within WebSockets only TEXT is
    	// handled, and every other opcode is logged.
    	if(frame.getDataProtocol().equals(DataProtocol.WEBSOCKETS)) {
			IWebSocketFrame webSocketFrame = (IWebSocketFrame)frame;
			switch (webSocketFrame.getOpcode()) {
				case TEXT:
					// The payload is decoded as UTF-8 and parsed; text that is not a JSON object
					// makes the org.json constructor throw out of this method.
					String message = StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString();
					JSONObject jsonObject = new JSONObject(message);
					// opt returns null for an absent key, so a packet without packetID is logged
					// and the outer switch is left; a packetID that is not a string fails the cast
					// on the next line.
					if (jsonObject.opt("packetID")==null) {
						logger.warn("Unknown packet: \"" + message+"\"");
						break;
					}
					switch ((String)jsonObject.get("packetID")) {
						case "clusterAuthPacket":
							// Read before the application check, so an auth packet without a data
							// object throws even when it would be denied.
							JSONObject packetData =(JSONObject)jsonObject.get("data");
							// Only ORIGIN and CLOUD_ORIGIN applications accept cluster peers;
							// others get a denied answer with a reason, and the socket is left
							// open.
							if (!this.application.getApplicationType().equals(ApplicationType.ORIGIN) &&
								!this.application.getApplicationType().equals(ApplicationType.CLOUD_ORIGIN)) {
								this.logger.warn("Client: \"" + this.socketConnection.getTrueSocketAddress() + "\" was trying to connect to incompatible application \""+this.application.getName()+"\"");
								JSONObject authAnswerPacket = new JSONObject();
								authAnswerPacket.put("packetID",StormPackets.AUTH_RESULT_PACKET);
								authAnswerPacket.put("data",
										(new JSONObject())
												.put("answer","denied")
												.put("reason","Wrong application!")
								);
								this.writerBuffer.add(authAnswerPacket);
								wakeWriter();
							}  else {
								String authKey = (String) packetData.get("authKey");
								String streamKey = (String) packetData.get("streamKey");
								JSONObject authAnswerPacket = new JSONObject();
								authAnswerPacket.put("packetID",StormPackets.AUTH_RESULT_PACKET);
								// On a match this wrapper attaches itself as a target of the keyed
								// stream, which is how onVideoPacket and onAudioPacket start being
								// called.
								if (ClusterController.compareToSecret(authKey)) {
									this.isAuthorized = true;
									this.videoStream = this.application.getStreamByStreamKey(streamKey);
									videoStream.attachTarget(this);
									authAnswerPacket.put("data", (new JSONObject()).put("answer","success"));
								} else {
									authAnswerPacket.put("data",
											(new JSONObject())
													.put("answer","denied")
													.put("reason","Wrong auth key!")
									);
								}
								this.writerBuffer.add(authAnswerPacket);
								wakeWriter();
							}
							break;
						case "latencyReportPacket":
							// Without a valid license and a prior successful auth, the report is
							// ignored and the switch breaks with no answer; a failure reading its
							// data logs and returns.
							if ((LicenseManager.isLicenseValid())&&(isAuthorized))
							try {
								JSONObject object = (JSONObject) jsonObject.get("data");
							} catch (Exception e)
							{
								this.logger.info("Error request denied for: "+ (this.socketConnection.getTrueSocketAddress())+" - malformed packet: " + e.getMessage());
								return;
							}
							break;

						default:
							logger.warn("Unknown packetID:  \"" + jsonObject.get("packetID")+"\"");
							break;


					}
					break;

				default:
					logger.warn("Illegal WebSocket Opcode: \"" + webSocketFrame.getOpcode()+"\" for:" +socketConnection.getTrueSocketAddress());
					break;

			}
		}

    }

	public void wakeWriter() {
    	// A local copy is taken so that delete setting the field to null cannot cause a failure
    	// between the null check and the use.
    	HarnessWriter writer = this.writer;
    	if (writer==null) return;
		// If another thread holds the lock, this call returns at once, leaving the start to that
		// thread.
		if(this.lock.tryLock())
		{
			try
			{
				if (writer.isRunning())
				{
					return;
				}
				// The writer is marked running before it is submitted, so callers that arrive
				// later see isRunning and do not queue it again.
				writer.setRunning();
				ThreadPoolManager.getSenderThreads().execute(writer);
			}
			finally
			{
				this.lock.unlock();
			}
		}
	}

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
		logger.info("Wrapper closing for client: " + socketConnection.getTrueSocketAddress());
        // Also reached from onSocketError; delete ignores the second of these calls.
        delete();
    }

    @Override
    public void onSocketError(Exception e) {
        delete();
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        return null;
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        // The writer thread calls this to drain queued packets built from the JSON added to
        // writerBuffer.
        return this.writerBuffer.pool();
    }

    @Override
    public void sendPacket(ByteBuffer buffer) {
        this.socketConnection.write(buffer);
    }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        // The source is not stored, and getSource returns null.
        return this;
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {

		// on the first packet, prepare copies of the cached headers and key frame
		if (!this.firstPackageArrived) {
			if (this.getStreamMetaData()==null) return;
            this.firstPackageArrived = true;
			if (this.videoStream.getMediaCache().getVideoSeqHeader()!=null) {
				IVideoPacket videoSequenceHeader = (IVideoPacket)this.videoStream.getMediaCache().getVideoSeqHeader().copy();
				videoSequenceHeader.setTimestamp(0);
				videoSequenceHeader.setTimestampDelta(0);
				}
			if (this.videoStream.getMediaCache().getLastKeyFrame()!=null) {
				IVideoPacket lastKeyFrame = (IVideoPacket)this.videoStream.getMediaCache().getLastKeyFrame().copy();
				lastKeyFrame.setTimestamp(0);
				lastKeyFrame.setTimestampDelta(0);
                // Copies the cached frames that follow the last key frame. A cached frame is
                // skipped when its payload array length and ID both equal the incoming packet's;
                // for example, an entry with ID 7 and a 1200-byte array is skipped for an incoming
                // packet with the same values.
                Iterator<IMediaPacket> copy = this.videoStream.getMediaCache().getIntermediateFrames().iterator();
                ArrayList<IMediaPacket> tempList = new ArrayList<>();
                while (copy.hasNext()) {
                    IMediaPacket packet= copy.next();
                    // ByteBuffer.array throws UnsupportedOperationException for buffers that are
                    // not array-backed, so the payloads must be heap buffers.
                    if ((packet.getPayload().array().length==videoPacket.getPayload().array().length)&&
                            (videoPacket.getID()==packet.getID())) continue;
                    tempList.add(packet.copy());
                }
			}
			if (this.videoStream.getMediaCache().getAudioSeqHeader()!=null) {
				IAudioPacket audioSequenceHeader = (IAudioPacket)this.videoStream.getMediaCache().getAudioSeqHeader().copy();
				audioSequenceHeader.setTimestamp(0);
				audioSequenceHeader.setTimestampDelta(0);
			}
		}
		this.videoPacketCount++;
		// This overwrites the ID set by the source with this wrapper's own sequence, so the
		// comparison above sees the source's ID.
		videoPacket.setID(this.videoPacketCount);
		wakeWriter();
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        // Audio is numbered only while firstPackageArrived is true; otherwise the packet is
        // neither counted nor triggers a wake.
        if (this.firstPackageArrived) {
            this.audioPacketCount++;
            audioPacket.setID(this.audioPacketCount);
			wakeWriter();
        }
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {

    }

    @Override
    public void onMetadata(StreamMetaData metaData) {

    }

    @Override
    public void onSourceStateChange(PipelineState newState) {

    }

    @Override
    public void onStatTimerEvent(StatEventType type) {

    }

    @Override
    public ITransportPipeline getSource() {
        return null;
    }

    @Override
    public void detachSource() {

    }

    @Override
    public IApplication getApplication() {
        return null;
    }

    @Override
    public void onStreamChange(INotification notification) {


    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void play() {

    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {

    }


    @Override
    public MediaCache getMediaCache() {
        return null;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return null;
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
    public boolean isInternal() {
        return true;
    }

    @Override
    public int getVideoPacketCount() {
        return this.videoPacketCount;
    }

    @Override
    public int getAudioPacketCount() {
        return this.audioPacketCount;
    }

    @Override
    public int getDataPacketCount() {
        return this.dataPacketCount;
    }

    @Override
    public PipelineType getPipelineType() {
        // Fixed type and harness: the wrapper always reports itself as an OUTPUT pipeline using
        // the WEBSOCKET harness.
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState() {
        return this.state;
    }


    @Override
    public ISocketConnection getSocketConnection() {
        return this.socketConnection;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return this.bwMeter;
    }

    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    @Override
    public HarnessType getHarnessType() {
        return HarnessType.WEBSOCKET;
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {


    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {

    }




    @Override
    public long getStartTime() {
        return startTime;
    }

    public void delete() {
        // The check runs before any teardown, so a repeated close or error does not detach twice
        // or shut down a writer that has already been cleared.
        if (isRemoving || isRemoved) return;
        isRemoving = true;
        if (this.videoStream != null) {
            // Detaching first stops the stream from delivering further packets, which would
            // otherwise keep calling wakeWriter.
            this.videoStream.detachTarget(this);
        }
        if (this.application !=null) {
            this.application = null;
        }
        if (this.writer!=null) {
            this.writer.shutdown();
            // With the field null, wakeWriter returns early, so a later call cannot restart the
            // writer.
            this.writer = null;
        }
        if (this.bwMeter!=null) {
        	// After removal, getBWMeter returns null, so callers must allow for that.
        	this.bwMeter = null;
		}
        // Set last, so isRemoved is true only after every teardown step has run.
        this.isRemoved = true;
    }


}
