/*
 * Pulls a live stream from a remote RTMP server as a client and feeds its audio, video and
 * metadata into a local transport pipeline. The constructor attaches this object to the given
 * pipeline, which hands back the target, and prepares the socket; each static factory then runs
 * the client on its own thread. Once the socket opens, onOpen sends connect, and replies to
 * command frames drive the handshake: connect success leads to createStream, the next _result
 * leads to play, and onStatus codes move the state on. Media frames arrive through onMessage, are
 * wrapped as FLV packets and forwarded to the target while it is open. Socket close, errors and
 * shutdown all mark the source as removing, report the new state to the target and call delete,
 * which releases the meter, closes the socket and drops the target.
 */
package com.nordara.storm.streaming.pipeline.source;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.util.ByteBufferUtils;
import com.nordara.storm.Config;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPClientFrameBuilder;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.ISourcePipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTMPPullSource extends AbstractRTMPSocketClient implements ISourcePipeline {

    private int id;
    private Logger logger;

    /**
     * Volatile so a state written on the client thread is visible to getState callers on other
     * threads. It moves from NOT_CONNECTED to INITIALIZED in the constructor, CONNECTING in
     * onOpen, CONNECTED on connect success, then PUBLISHED, UNPUBLISHED, NOT_FOUND, CLOSED or
     * ERROR.
     */
    private volatile PipelineState state = PipelineState.NOT_CONNECTED;
    private SourceType sourceType = SourceType.RTMP_CLIENT;
    private BandwidthMeter bwMeter;
    /**
     * Receiver of all forwarded packets and state changes; delete and detachTarget set it to null,
     * so readers copy it into a local before checking and calling it.
     */
    private ITransportPipeline target;
    private AuthData authData;

    /**
     * The audio and video counts advance only after a valid packet is handled and serve as that
     * packet's ID, so the first valid packet gets ID 0 and a damaged packet leaves the count where
     * it was.
     */
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;

    /**
     * Teardown flags: isRemoving is raised first by onClose, onError and shutdown, and isRemoved
     * at the end of delete; together they stop onMessage, sendMessage and shutdown from acting
     * once teardown has begun.
     */
    volatile boolean isRemoving = false;
    volatile boolean isRemoved = false;
    volatile boolean isClosed = false;

    private long startTime = 0;
    /* Configuration Options */
    private boolean clusterMode = false;

    /**
     * authData must not be null here, because the log line reads its auth method before anything
     * else.
     */
    public RTMPPullSource(String hostname, String applicationName, String streamName, AuthData authData, ITransportPipeline pipeline) {
        logger = LogManager.getLogger(RTMPPullSource.class);
        logger.info("Creating new RTMP Pull Client: \"" + hostname + "/" + applicationName + "/" + streamName + "\" (Auth-method: " + authData.getAuthMethod() + ")");
        this.authData = authData;
        this.state = PipelineState.INITIALIZED;
        this.startTime = System.currentTimeMillis();
        // The pipeline decides which transport receives this source's output and returns it; that
        // return value becomes the target.
        this.target = pipeline.attachSource(RTMPPullSource.this);
        this.bwMeter = new BandwidthMeter();
        try {
            // A bad hostname is only logged, so the object is still returned, with its state left
            // at INITIALIZED and no connection created.
            create(new URI(hostname), applicationName, streamName);
        } catch (URISyntaxException e) {
            logger.error("Error while creating new RTMP Pull Client: \"" + hostname + "/" + applicationName + "/" + streamName + "\"", e);
        }
    }

    @Override
    public void onOpen(IServerHandshake handshakedata) {
        state = PipelineState.CONNECTING;
        // Authentication travels as a query on the application name; for example, application
        // "live" with token "abc" is sent as "live?token=abc", and credentials give
        // "live?username=u&password=p".
        String modApplicationName = applicationName;
        if (authData != null) {
            switch (authData.getAuthMethod()) {
                case TOKEN:
                    modApplicationName += "?token=" + authData.getToken();
                    break;
                case CREDENTIALS:
                    modApplicationName += "?username=" + authData.getUsername() + "&password=" + authData.getPassword();
                    break;
                default:
                    break;
            }
        }

        IRTMPFrame connectFrame;
        // clusterMode is read only here, when the socket opens, so setClusterMode takes effect
        // only if it is called before the connection opens; cluster mode adds the cluster secret
        // from Config to the connect frame.
        if (!clusterMode) {
            connectFrame = RTMPAuthFrameBuilder.createAMF0Connect(modApplicationName, getRemoteHost(), getRemotePort(), 3, 0);
        } else {
            connectFrame = RTMPAuthFrameBuilder.createClusterAMF0Connect(modApplicationName, getRemoteHost(), getRemotePort(), Config.getClusterSettings().getSecret(), 3, 0);
        }
        sendMessage(connectFrame);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // isRemoving is set before anything else so frames that still arrive during teardown are
        // dropped by onMessage.
        isRemoving = true;
        logger.info("Socket closed: \"" + streamKey + "\" (remote: " + remote + ")");
        state = PipelineState.CLOSED;
        if (target != null) {
            target.onSourceStateChange(PipelineState.CLOSED);
        }
        delete();
    }

    @Override
    public void onMessage(IRTMPFrame frame) {
        if (isRemoved || isRemoving) {
            return;
        }
        // Copied to a local because delete can null the field from another path; the payload
        // capacity of every frame is counted, including control frames.
        BandwidthMeter meter = bwMeter;
        if (meter != null) {
            meter.addReceivedBytes(frame.getPayloadData().capacity());
        }
        switch (frame.getRTMPFrameType()) {
            // Data, command and user control frames all count as data packets, since onDataPacket
            // is never reached for them.
            case DATA_AMF0:
                dataPacketCount++;
                parseAMF0Data(frame);
                break;
            case COMMAND_AMF0:
                /* Determine if NetConnection.Connect.Success has been called and send a "play" command */
                dataPacketCount++;
                parseAMF0CommandMessages(frame);
                break;
            case USER_CONTROL_MESSAGE:
                dataPacketCount++;
                parseUserControlMessage(frame);
                break;
            case AUDIO:
                // The packet gets the current count as its ID; the count itself moves only in
                // onAudioPacket, after validation.
                FLVAudioPacket audio = new FLVAudioPacket((RTMPAudioFrame) frame);
                audio.setID(audioPacketCount);
                onAudioPacket(audio);
                break;
            case VIDEO:
                FLVVideoPacket video = new FLVVideoPacket((RTMPVideoFrame) frame);
                video.setID(videoPacketCount);
                onVideoPacket(video);
                break;
            default:
                break;
        }
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // Damaged packets are logged and dropped without being forwarded or counted.
        if (!videoPacket.isValid()) {
            logger.warn("Stream \"" + streamKey + "\" - Video Packet ID: " + videoPacketCount + " is damaged");
            return;
        }
        // Forwarding is skipped, but the packet is still counted, when the target is missing or
        // already closed.
        ITransportPipeline currentTarget = target;
        if (currentTarget != null && !currentTarget.isClosed()) {
            currentTarget.onVideoPacket(videoPacket);
        }
        videoPacketCount++;
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        if (!audioPacket.isValid()) {
            logger.warn("Stream \"" + streamKey + "\" - Audio Packet ID: " + audioPacketCount + " is damaged");
            return;
        }
        ITransportPipeline currentTarget = target;
        if (currentTarget != null && !currentTarget.isClosed()) {
            currentTarget.onAudioPacket(audioPacket);
        }
        audioPacketCount++;
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {

    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
        ITransportPipeline currentTarget = target;
        if (currentTarget != null && !currentTarget.isClosed()) {
            currentTarget.onMetadata(metaData);
        }
    }

    private void parseUserControlMessage(IRTMPFrame frame) {
        RTMPUserControlFrame userControlFrame = (RTMPUserControlFrame) frame;
        // A ping request is answered at once with a ping response whose value comes from the
        // current time through timestampTo4Bytes, keeping the remote server from treating the
        // client as idle.
        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.PING_REQUEST)) {
            /* Send Pong */
            RTMPUserControlFrame pongFrame = new RTMPUserControlFrame(RTMPUserControlType.PING_RESPONSE, ByteBufferUtils.timestampTo4Bytes(System.currentTimeMillis()).getInt());
            sendMessage(pongFrame);
        }

        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.STREAM_BEGIN)) {

        }

        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.STREAM_DRY)) {

        }
        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.STREAM_END_OF_FILE)) {

        }
    }

    private void parseAMF0Data(IRTMPFrame frame) {
        RTMPDataAMF0Frame dataAMF0Frame = (RTMPDataAMF0Frame) frame;
        List<Object> object = dataAMF0Frame.getObject();
        // Metadata arrives in two layouts: with one leading element before the "onMetaData" name,
        // where the map is at index 2, or with the name first, where the map is at index 1. The
        // first layout is only checked when the list has at least two elements.
        if (object.size() > 1 && object.get(1).equals("onMetaData")) {
            logger.info("MetaData has arrived for \"" + streamKey + "\"");
            // PUBLISHED is set from metadata as well as from NetStream.Play.Start, so whichever of
            // the two arrives first marks the source as published.
            state = PipelineState.PUBLISHED;
            StreamMetaData metaData = new StreamMetaData();
            metaData.parse((HashMap) object.get(2));
            // The encoder name reported by the remote stream is kept as the legacy encoder and
            // replaced by "External RTMP", so consumers see this stream as pulled from outside.
            metaData.setLegacyEncoder(metaData.getEncoderName());
            metaData.setEncoderName("External RTMP");
            ITransportPipeline currentTarget = target;
            if (currentTarget != null) {
                currentTarget.onSourceStateChange(PipelineState.PUBLISHED);
            }
            onMetadata(metaData);
        } else if (object.get(0).equals("onMetaData")) {
            logger.info("MetaData has arrived for \"" + streamKey + "\"");
            state = PipelineState.PUBLISHED;
            ITransportPipeline currentTarget = target;
            if (currentTarget != null) {
                currentTarget.onSourceStateChange(PipelineState.PUBLISHED);
            }
            StreamMetaData metaData = new StreamMetaData();
            metaData.parse((HashMap) object.get(1));
            metaData.setLegacyEncoder(metaData.getEncoderName());
            metaData.setEncoderName("External RTMP");
            onMetadata(metaData);
        }
    }

    private void parseAMF0CommandMessages(IRTMPFrame frame) {
        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame) frame;

        // The first _result while CONNECTING answers connect; its status object is the fourth
        // element of the command. Any code other than success leaves the state at CONNECTING, so a
        // later _result is again read as a connect reply.
        if (commandFrame.getCommand().get(0).equals("_result") && state.equals(PipelineState.CONNECTING)) {
            /* Reply to the connect command */
            Amf0Object amfOObject = (Amf0Object) commandFrame.getCommand().get(3);
            String code = (String) amfOObject.get("code");
            if (code.equals("NetConnection.Connect.Success")) {
                state = PipelineState.CONNECTED;
                /* Connection Success - Send Create Stream */
                IRTMPFrame replyCommandFrame = RTMPAuthFrameBuilder.createAMF0CreateStream(3, 0);
                sendMessage(replyCommandFrame);
            }
            return;
        }

        // A _result after CONNECTED answers createStream, so the play command for streamKey
        // follows; the state stays CONNECTED until onStatus reports that playback has started.
        if (commandFrame.getCommand().get(0).equals("_result") && state.equals(PipelineState.CONNECTED)) {
            /* Stream has been created - send play command */
            IRTMPFrame playCommandFrame = RTMPClientFrameBuilder.createAMF0Play(8, 1, streamKey);
            sendMessage(playCommandFrame);
            return;
        }

        if (commandFrame.getCommand().get(0).equals("onStatus")) {
            Amf0Object amfOObject = (Amf0Object) commandFrame.getCommand().get(3);
            String code = (String) amfOObject.get("code");
            switch (code) {
                case "NetStream.Play.Start":
                    state = PipelineState.PUBLISHED;
                    logger.info("Playback of \"" + streamKey + "\" has started");
                    break;
                // The remote stream was unpublished, so the state becomes UNPUBLISHED and the
                // socket is closed.
                case "NetStream.Play.UnpublishNotify":
                    state = PipelineState.UNPUBLISHED;
                    logger.warn("Stream \"" + streamKey + "\" has not been found on external server");
                    close();
                    break;
                case "NetStream.Play.StreamNotFound":
                    // StreamNotFound is acted on only before playback starts; once the state is
                    // PUBLISHED or later, the code is ignored and the target is not told.
                    if (state.equals(PipelineState.CONNECTED) || state.equals(PipelineState.CONNECTING)) {
                        logger.warn("Stream \"" + streamKey + "\" has not been found on external server");
                        state = PipelineState.NOT_FOUND;
                        target.onSourceStateChange(PipelineState.NOT_FOUND);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void shutdown() {
        // Makes shutdown a no-op when teardown is already under way, so the target hears about
        // CLOSED once from this path.
        if (isRemoved || isRemoving) {
            return;
        }
        isRemoving = true;
        logger.info("Shutting down RTMPPullConnection \"" + streamKey + "\"");
        state = PipelineState.CLOSED;
        if (target != null) {
            target.onSourceStateChange(PipelineState.CLOSED);
        }
        delete();
    }

    @Override
    public void makeError() {

    }

    @Override
    public IApplication getApplication() {
        return null;
    }

    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler) {

    }

    @Override
    public void dispatchEvent(SocketEventType event) {

    }

    @Override
    public PipelineState getState() {
        return state;
    }

    @Override
    public void onError(Exception e) {
        // Same teardown as onClose, except that the target is told ERROR instead of CLOSED.
        isRemoving = true;
        logger.info("Socket closed due to error for RTMPPlaybackConnection: " + streamKey, e);
        state = PipelineState.ERROR;
        if (target != null) {
            target.onSourceStateChange(PipelineState.ERROR);
        }
        delete();
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    @Override
    public SourceType getSourceType() {
        return sourceType;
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

    /* Setter for various configuration options */
    public void setClusterMode(boolean clusterMode) {
        this.clusterMode = clusterMode;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return this;
    }

    /**
     * Every outgoing frame goes through here: nothing is sent once teardown has started, and send
     * failures are logged instead of thrown, so a failed handshake step does not break the client
     * thread.
     */
    public void sendMessage(IFramedata framedata) {
        if (isClosed || isRemoved || isRemoving) {
            return;
        }
        try {
            sendFrame(framedata);
        } catch (Exception e) {
            logger.error("Error on sendMessage: " + e.getMessage());
        }
    }

    @Override
    public PipelineType getPipelineType() {
        return PipelineType.SOURCE;
    }

    /**
     * The isRemoved guard makes repeated calls harmless; the socket is closed only when it is not
     * already closed or closing, and isRemoved is set after that close so the guard holds from
     * then on.
     */
    public void delete() {
        if (isRemoved) {
            return;
        }
        if (bwMeter != null) {
            bwMeter.destroy();
        }
        // Nulling the meter makes onMessage and onStatTimerEvent skip it from now on.
        bwMeter = null;

        if (!isClosed && !isClosing()) {
            this.close();
        }
        isRemoved = true;
        target = null;
    }

    /**
     * The three factories differ only in the AuthData they build; each starts the client on a new
     * thread named "RTMPPull Client" right after construction and returns the running instance.
     */
    public static RTMPPullSource createWithNoAuth(String hostname, String applicationName, String streamName, IStreamPipeline streamPipeline) {
        RTMPPullSource rtmpPullSource = new RTMPPullSource(hostname, applicationName, streamName, new AuthData(), streamPipeline);
        Thread clientThread = new Thread(rtmpPullSource);
        clientThread.setName("RTMPPull Client");
        clientThread.start();
        return rtmpPullSource;
    }

    public static RTMPPullSource createWithCredentials(String hostname, String applicationName, String streamName, String username, String password, IStreamPipeline streamPipeline) {
        RTMPPullSource rtmpPullSource = new RTMPPullSource(hostname, applicationName, streamName, new AuthData(username, password, AuthMethod.CREDENTIALS), streamPipeline);
        Thread clientThread = new Thread(rtmpPullSource);
        clientThread.setName("RTMPPull Client");
        clientThread.start();
        return rtmpPullSource;
    }

    public static RTMPPullSource createWithToken(String hostname, String applicationName, String streamName, String token, IStreamPipeline streamPipeline) {
        RTMPPullSource rtmpPullSource = new RTMPPullSource(hostname, applicationName, streamName, new AuthData(token), streamPipeline);
        Thread clientThread = new Thread(rtmpPullSource);
        clientThread.setName("RTMPPull Client");
        clientThread.start();
        return rtmpPullSource;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * As the head of the pipeline this source has no upstream, so it ignores the argument and
     * returns itself.
     */
    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        return null;
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {

    }

    @Override
    public void detachSource() {

    }

    /**
     * Replaces any existing target; packets and state changes go to the new one from the next
     * frame onward.
     */
    @Override
    public void attachTarget(ITransportPipeline pipeline) {
        target = pipeline;
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
        target = null;
    }

    @Override
    public MediaCache getMediaCache() {
        return null;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return null;
    }

    /**
     * Passes statistics timer ticks to the bandwidth meter until delete has released it.
     */
    @Override
    public void onStatTimerEvent(StatEventType type) {
        if (bwMeter != null) {
            bwMeter.onTimerNotify();
        }
    }

    @Override
    public boolean isInternal() {
        return false;
    }
}
