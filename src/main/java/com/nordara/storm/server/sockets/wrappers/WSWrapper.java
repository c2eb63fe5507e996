/*
 * Serves one WebSocket client of a streaming application. On attach it queues a server handshake
 * and an application description as JSON. It then parses each incoming text frame as a JSON packet
 * keyed by "packetID", handling authentication, play, pause, stream-status subscription and
 * latency reports. Playback goes through a harness (MSE or HLS) that this class picks per play
 * request; the harness hands its output back through onPacketizerData and onPacketizerMessage.
 * Every outgoing item goes into writerBuffer, and wakeWriter schedules the single HarnessWriter on
 * the sender thread pool to drain it. A client must pass appAuthPacket before play, pause,
 * subscription or latency packets are acted on, and delete tears down the writer and harness when
 * the socket closes or fails.
 */
package com.nordara.storm.server.sockets.wrappers;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.storm.Config;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.StormPackets;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.notification.NotificationType;
import com.nordara.storm.streaming.applications.notification.StreamStatusUpdateNotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.WSWriterBuffer;
import com.nordara.storm.streaming.pipeline.harness.HLSControlHarness;
import com.nordara.storm.streaming.pipeline.harness.HarnessType;
import com.nordara.storm.streaming.pipeline.harness.MSEPlaybackHarness;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the socket-level wrapper and an output pipeline. That lets a stream accept it
 * through subscribe and deliver status notifications to onSubscriptionUpdate. Media packets
 * arriving through createVideoPacket and createAudioPacket are passed to the current harness
 * rather than encoded here.
 */
public class WSWrapper implements ISocketWrapper, IOutputPipeline{

    private int id;
    private URLAddress urlAddress;
    private ISocketConnection socketConnection;
    /**
     * Volatile so getState reads the latest value from any thread; it starts as CONNECTED and a
     * pause request sets it back to CONNECTED.
     */
    private volatile PipelineState state = PipelineState.CONNECTED;
    /**
     * Single outgoing queue for this client that holds both JSON replies and binary harness
     * output; every producer adds here and then calls wakeWriter.
     */
    private WSWriterBuffer writerBuffer;
    private IApplication application;
    /**
     * Set to null by delete, which is what turns later wakeWriter calls into no-ops.
     */
    private HarnessWriter writer;
    private String userAgent;
    private BandwidthMeter bwMeter;
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;
    /**
     * isRemoving is raised at the start of delete and isRemoved at its end; onSubscriptionUpdate
     * drops notifications once either is set.
     */
    volatile boolean isClosed = false;
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;
    /**
     * Becomes true only after a successful appAuthPacket and is never reset to false, so a later
     * failed auth attempt keeps an earlier success.
     */
    private boolean isAuthorized = false;
    /**
     * Current playback harness, replaced or reused by createOrReusePacketizer while holding
     * synchObject, fed by createVideoPacket/createAudioPacket and shut down by delete.
     */
    private IOutputPipeline harness;
    /**
     * Set by subscriptionRequestPacket. Once set, play requests skip subscribing again and status
     * updates carry the full stream list.
     */
    private boolean isSubscriptionType = false;
    private Logger logger;
    /**
     * Guards only the check-and-start sequence inside wakeWriter so two threads cannot both submit
     * the writer.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Wall-clock milliseconds at construction, exposed through getStartTime.
     */
    private long startTime = 0;
    /**
     * Monitor shared by the play and pause handlers so a pause never runs while the harness field
     * is being swapped.
     */
    private Object synchObject = new Object();
    private String uniq;
    private double reportedLatency = 0;

    /**
     * Builds the meter, queue and writer before any socket exists; socketConnection stays null
     * until onWrapperAttach, so methods that log or write through it need the attach to have
     * happened first.
     */
    public WSWrapper(IApplication application, URLAddress urlAddress)
    {
        this.bwMeter = new BandwidthMeter();
        this.writerBuffer = new WSWriterBuffer(this);
        this.logger = LogManager.getLogger(WSWrapper.class);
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
    public IApplication getApplication() {
        return null;
    }

    /**
     * Entry point once the socket is bound to this wrapper. It stores the connection and queues
     * two packets in this order, the server handshake and then the application description, before
     * waking the writer once.
     */
    @Override
    public void onWrapperAttach(ISocketConnection conn)
    {
        this.socketConnection = conn;
        // Relies on socketConnection having just been assigned; every later log line that prints
        // the client address depends on this assignment.
        logger.info("New Wrapper Created for client: " + socketConnection.getTrueSocketAddress());

        JSONObject serverData = new JSONObject();
        serverData.put("name", Config.getIdentitySettings().getServerName());
        serverData.put("group", Config.getIdentitySettings().getGroupName());
        serverData.put("version", "2.1.0");
        serverData.put("branch", "Main");
        serverData.put("protocolVer", 1);
        // Reports the license state at connect time; play and subscription requests re-check the
        // license on each request, so this value can go stale.
        serverData.put("license", LicenseManager.isLicenseValid() ? "valid" : "invalid");
        // Epoch milliseconds from this server's clock, sent so the client can relate its own time
        // to the server's.
        serverData.put("serverTime", System.currentTimeMillis());


        JSONObject initialPackage = new JSONObject();
        initialPackage.put("packetID", StormPackets.SERVER_HANDSHAKE_PACKET);
        initialPackage.put("data", serverData);

        // application must be non-null here; these calls read its name, whether tokens are
        // required, DVR setting and type.
        JSONObject applicationData = new JSONObject();
        applicationData.put("name", application.getName());
        // Tells the client whether its appAuthPacket must carry a token, matching the branch taken
        // in the auth handler.
        applicationData.put("tokenRequired", application.getSecuritySettings().isEnabled());
        applicationData.put("dvrEnabled", application.getDvrSettings().isEnabled());
        applicationData.put("type", application.getApplicationType());


        JSONObject applicationPackage = new JSONObject();
        applicationPackage.put("packetID", StormPackets.APPLICATION_DATA);
        applicationPackage.put("data", applicationData);

        writerBuffer.add(initialPackage);
        writerBuffer.add(applicationPackage);
        wakeWriter();
    }

    /**
     * Dispatches one inbound frame. Frames whose protocol is not WEBSOCKETS are ignored without a
     * log, non-TEXT opcodes are logged and dropped, and text payloads are parsed as JSON and
     * routed by their "packetID" string.
     */
    @Override
    public void onSocketMessage(IFramedata frame)
    {
        if(frame.getDataProtocol().equals(DataProtocol.WEBSOCKETS))
        {
            IWebSocketFrame webSocketFrame = (IWebSocketFrame)frame;
            switch (webSocketFrame.getOpcode())
            {
                case TEXT: {
                    // Decodes the payload as UTF-8; the org.json constructor that follows throws a
                    // JSONException on text that is not a JSON object, and that exception is not
                    // caught here.
                    String message = StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString();
                    JSONObject jsonObject = new JSONObject(message);
                    if(jsonObject.get("packetID") != null)
                    {
                        // The value is cast to String, so a packetID given as a number or object
                        // throws a ClassCastException out of this method.
                        switch ((String)jsonObject.get("packetID"))
                        {
                            // Authenticates the client with the application and answers with
                            // AUTH_RESULT_PACKET, carrying "success" or "denied" plus a reason.
                            // With security disabled the client is accepted without reading any
                            // token.
                            case "appAuthPacket": {

                                // The "data" member must be a JSON object; the token, userAgent
                                // and uniq fields are read from it only when security is enabled.
                                JSONObject packetData = (JSONObject)jsonObject.get("data");
                                if(application.getSecuritySettings().isEnabled())
                                {
                                    String token = (String) packetData.get("token");
                                    this.userAgent = (String)packetData.get("userAgent");
                                    this.uniq = (String)packetData.get("uniq");
                                    System.out.println(this.uniq);

                                    // An empty token is rejected before asking the application, so
                                    // isTokenValid is never called with an empty string.
                                    if (token.equals("")) {
                                        logger.warn("Client: \"" + socketConnection.getTrueSocketAddress() + "\" did not provide a token for \"" + application.getName() + "\"");
                                        //Missing Token
                                        JSONObject authAnswerPacket = new JSONObject();
                                        authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                        authAnswerPacket.put("data", new JSONObject().put("answer", "denied").put("reason", "Provided token was empty!"));
                                        writerBuffer.add(authAnswerPacket);
                                        wakeWriter();
                                    } else {
                                        // Validation also receives the client's socket address, so
                                        // the same token can be judged differently for different
                                        // peers.
                                        if (application.isTokenValid(token, socketConnection.getTrueSocketAddress())) {
                                            logger.info("Client: \"" + socketConnection.getTrueSocketAddress() + "\" was successfully authenticated with \"" + application.getName() + "\"");
                                            isAuthorized = true;
                                            // On success the wrapper is registered with the
                                            // application through addToAwaitingList before the
                                            // success reply is queued.
                                            application.addToAwaitingList(this);
                                            JSONObject authAnswerPacket = new JSONObject();
                                            authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                            authAnswerPacket.put("data", new JSONObject().put("answer", "success"));
                                            writerBuffer.add(authAnswerPacket);
                                            wakeWriter();
                                        } else {
                                            logger.warn("Client: \"" + socketConnection.getTrueSocketAddress() + "\" did not provide a proper token for \"" + application.getName() + "\"");

                                            //BadToken
                                            JSONObject authAnswerPacket = new JSONObject();
                                            authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                            authAnswerPacket.put("data", new JSONObject().put("answer", "denied").put("reason", "Incorrect token!"));
                                            writerBuffer.add(authAnswerPacket);
                                            wakeWriter();
                                        }
                                    }
                                }else{
                                    // Security disabled: authorisation, registration and reply
                                    // happen exactly as in the valid-token path but without any
                                    // token check.
                                    logger.info("Client: \"" + socketConnection.getTrueSocketAddress() + "\" was successfully authenticated with \"" + application.getName() + "\" (no token)");
                                    isAuthorized = true;
                                    application.addToAwaitingList(this);
                                    JSONObject authAnswerPacket = new JSONObject();
                                    authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                    authAnswerPacket.put("data", new JSONObject().put("answer", "success"));
                                    writerBuffer.add(authAnswerPacket);
                                    wakeWriter();
                                }
                                break;
                            }

                            // Handles a request to start playback. The checks run in a fixed
                            // order: license, authorisation, packet parsing, stream key length,
                            // packetizer creation, then stream existence. Each failure stops the
                            // request and queues a PLAY_RESULT_PACKET naming the reason.
                            case "playRequestPacket":{
                                if(LicenseManager.isLicenseValid())
                                {
                                    if(isAuthorized)
                                    {
                                        String streamKey = null;
                                        String packetizer = null;
                                        // Local value that hides the startTime field; it is passed
                                        // to createOrReusePacketizer, which in turn does not read
                                        // it.
                                        int startTime = 0;
                                        try
                                        {
                                            JSONObject packetData = (JSONObject) jsonObject.get("data");
                                            streamKey = (String)packetData.get("streamKey");
                                            packetizer = (String)packetData.get("packetizer");
                                            // The cast needs a JSON integer that fits an int; a
                                            // value such as 1.5 or 5000000000 is parsed by
                                            // org.json as a non-Integer type, fails the cast, and
                                            // is answered as a malformed packet.
                                            startTime = (Integer) packetData.get("startTime");
                                        }catch (Exception e)
                                        {
                                            JSONObject playAnswerPacket = new JSONObject();
                                            playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                            playAnswerPacket.put("data", new JSONObject().put("status", "denied").put("reason","Malformed packet!"));
                                            writerBuffer.add(playAnswerPacket);
                                            wakeWriter();
                                            logger.warn("Play request denied for: " + socketConnection.getTrueSocketAddress() +" - malformed packet: " + e.getMessage());
                                            // Leaves onSocketMessage entirely after the
                                            // malformed-packet reply.
                                            return;
                                        }

                                        // Keys of one character or less are refused: "a" is
                                        // answered with incorrectStreamKey while "ab" proceeds to
                                        // lookup.
                                        if(streamKey != null && streamKey.length() > 1)
                                        {
                                            // The lookup may return null; the harness below is
                                            // chosen before that null check, so an unknown key can
                                            // still cause the current harness to be replaced.
                                            IStreamPipeline videoStream = application.getStreamByStreamKey(streamKey);

                                            // Holds synchObject across harness selection,
                                            // subscription and the reply so a concurrent pause
                                            // sees either the old or the new harness, never a
                                            // half-swapped one.
                                            synchronized (synchObject) {
                                                // A null result means the packetizer name was
                                                // neither "mse" nor "hls" in any letter case; the
                                                // field takes that null value too.
                                                harness = createOrReusePacketizer(videoStream, packetizer, startTime);

                                                if (harness != null) {
                                                    if (videoStream != null) {
                                                        // A client that already subscribed through
                                                        // subscriptionRequestPacket is not subscribed a
                                                        // second time here.
                                                        if(isSubscriptionType == false) {
                                                            videoStream.subscribe(this);

                                                        }
                                                        JSONObject playAnswerPacket = new JSONObject();
                                                        // Only PUBLISHED attaches the stream to the harness
                                                        // so data flows; the other listed states still
                                                        // answer "success" with the current streamState so
                                                        // the client can wait. A state not listed here
                                                        // queues no play reply at all.
                                                        switch (videoStream.getState()) {
                                                            case PUBLISHED:
                                                                playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                                playAnswerPacket.put("data", new JSONObject().put("status", "success").put("streamState", videoStream.getState()).put("streamKey", streamKey));
                                                                writerBuffer.add(playAnswerPacket);
                                                                wakeWriter();
                                                                // The success reply is queued before the source is
                                                                // attached to the harness.
                                                                harness.attachSource(videoStream);
                                                                logger.info("Play request successfully for: " + socketConnection.getTrueSocketAddress());
                                                                break;
                                                            case AWAITING:
                                                            case NOT_PUBLISHED:
                                                            case UNPUBLISHED:
                                                            case INITIALIZED:
                                                            case CLOSING:
                                                            case CLOSED:
                                                                playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                                playAnswerPacket.put("data", new JSONObject().put("status", "success").put("streamState", videoStream.getState()).put("streamKey", streamKey));
                                                                writerBuffer.add(playAnswerPacket);
                                                                wakeWriter();
                                                                logger.info("Play request partly successfully for: " + socketConnection.getTrueSocketAddress() + " - state:" + videoStream.getState());
                                                                break;
                                                        }
                                                    } else {
                                                        //Stream not found
                                                        JSONObject playAnswerPacket = new JSONObject();
                                                        playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                        // The reason is the NOT_FOUND enum constant itself
                                                        // rather than a string literal as in other replies.
                                                        playAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", PipelineState.NOT_FOUND).put("streamKey", streamKey));
                                                        writerBuffer.add(playAnswerPacket);
                                                        wakeWriter();
                                                        logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - stream not found");
                                                    }
                                                } else {
                                                    ///Unable to create packetizer
                                                    JSONObject playAnswerPacket = new JSONObject();
                                                    playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                    playAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "Unable to create packetizer").put("streamKey", streamKey));
                                                    writerBuffer.add(playAnswerPacket);
                                                    wakeWriter();
                                                    logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - unable to create packetizer");
                                                }
                                            }
                                        }else {
                                            //Wrong streamKey
                                            JSONObject playAnswerPacket = new JSONObject();
                                            playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                            playAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "incorrectStreamKey"));
                                            writerBuffer.add(playAnswerPacket);
                                            wakeWriter();
                                            logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - incorrect streamKey");
                                        }
                                    }else {
                                        // Not authorized
                                        JSONObject playAnswerPacket = new JSONObject();
                                        playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                        playAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "Not authorized"));
                                        writerBuffer.add(playAnswerPacket);
                                        wakeWriter();

                                        logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - not authorized with the application");
                                    }
                                }else {
                                    //Invalid license
                                    JSONObject playAnswerPacket = new JSONObject();
                                    playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                    playAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "Invalid license"));
                                    writerBuffer.add(playAnswerPacket);
                                    wakeWriter();
                                    logger.error("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - server license is invalid!");
                                }
                                break;
                            }


                            // Pauses playback for an authorised client: the state returns to
                            // CONNECTED and the current harness, if any, is paused. Success sends
                            // no reply; only the unauthorised case answers.
                            case "pauseRequestPacket":
                                synchronized (synchObject){
                                    if(isAuthorized)
                                    {
                                        this.state = PipelineState.CONNECTED;
                                        if(harness != null){
                                            harness.pause();
                                        }


                                    } else {
                                        // Not authorized
                                        JSONObject playAnswerPacket = new JSONObject();
                                        playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                        // This reason text differs from the play handler's "Not
                                        // authorized", so clients that match on the string must
                                        // accept both forms.
                                        playAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "notAuthorized"));
                                        writerBuffer.add(playAnswerPacket);
                                        wakeWriter();

                                        logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - not authorized with the application");
                                    }
                                }
                                break;





                            // Subscribes the client to status updates for a stream and answers
                            // with SUBSCRIPTION_RESULT_PACKET. On success the answer lists the
                            // main stream and every published sub-stream. Any exception inside the
                            // try, including a missing field or bad cast, is answered as
                            // MALFORMED_PACKET.
                            case "subscriptionRequestPacket":{
                                if(LicenseManager.isLicenseValid()) {
                                    if(isAuthorized) {
                                        String streamKey = null;
                                        try
                                        {
                                            JSONObject packetData = (JSONObject) jsonObject.get("data");
                                            streamKey = (String)packetData.get("streamKey");
                                            // Marked before the stream is looked up, so even a
                                            // request for an unknown key switches later status
                                            // updates to the full-list format.
                                            isSubscriptionType = true;

                                            IStreamPipeline videoStream = application.getStreamByStreamKey(streamKey);
                                            // A sub-stream key is resolved to its original stream,
                                            // so the client is always subscribed to the main
                                            // stream and receives the whole rendition list.
                                            if(videoStream instanceof SubVideoStream)
                                            {
                                                SubVideoStream subVideoStream = (SubVideoStream)videoStream;
                                                videoStream =  application.getStreamByStreamKey(subVideoStream.getOriginalStreamKey());
                                            }

                                            if (videoStream != null) {

                                                JSONObject subscriptionAnswerPacket = new JSONObject();
                                                subscriptionAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                                JSONObject subscriptionAnswerDataPacket = new JSONObject();


                                                // Subscription happens before the state is checked,
                                                // so a client gets later updates even when this
                                                // answer reports "failed".
                                                videoStream.subscribe(this);
                                                // PUBLISHED, AWAITING, NOT_PUBLISHED and UNPUBLISHED
                                                // answer "success" with a stream list; every other
                                                // state answers "failed" with just the state.
                                                switch (videoStream.getState()) {
                                                    case PUBLISHED:
                                                    case AWAITING:
                                                    case NOT_PUBLISHED:
                                                    case UNPUBLISHED:
                                                        subscriptionAnswerDataPacket.put("status", "success");
                                                        subscriptionAnswerDataPacket.put("streamState", videoStream.getState());

                                                        JSONArray streamList = new JSONArray();
                                                        JSONObject mainStream = new JSONObject().put("protocol", "storm").put("streamKey", videoStream.getStreamKey());
                                                        if(videoStream.getStreamMetaData() != null){
                                                            // The main stream's label is built from its metadata
                                                            // height, e.g. a height of 720 gives "720p"; without
                                                            // metadata the entry carries only protocol and key.
                                                            mainStream.put("streamInfo", new JSONObject().put("label", videoStream.getStreamMetaData().getHeight() + "p").put("width", videoStream.getStreamMetaData().getWidth()).put("height", videoStream.getStreamMetaData().getHeight()).put("bitrate", videoStream.getStreamMetaData().getVideoDataRate()));
                                                        }
                                                        streamList.put(mainStream);

                                                        if(videoStream.getSubStreamsMap() != null) {
                                                            for (SubVideoStream subStreamUnit : videoStream.getSubStreamsMap().values()) {
                                                                // Only sub-streams currently PUBLISHED are listed;
                                                                // their info comes from the preset item but is added
                                                                // only when the sub-stream has metadata.
                                                                if (subStreamUnit.getState().equals(PipelineState.PUBLISHED)) {
                                                                    JSONObject subStream = new JSONObject().put("protocol", "storm").put("streamKey", subStreamUnit.getStreamKey());
                                                                    if (subStreamUnit.getStreamMetaData() != null) {
                                                                        subStream.put("streamInfo", new JSONObject().put("label", subStreamUnit.getPresetItem().getName()).put("width", subStreamUnit.getPresetItem().getVideoWidth()).put("height", subStreamUnit.getPresetItem().getVideoHeight()).put("bitrate", subStreamUnit.getPresetItem().getVideoBitrate()));
                                                                    }
                                                                    streamList.put(subStream);
                                                                }
                                                            }
                                                        }
                                                        subscriptionAnswerDataPacket.put("streamList", streamList);

                                                        break;
                                                    default:
                                                        subscriptionAnswerDataPacket.put("status", "failed");
                                                        subscriptionAnswerDataPacket.put("streamState", videoStream.getState());

                                                        break;
                                                }

                                                // Optional parameters from the stream are attached
                                                // to both the success and the failure answers.
                                                HashMap<String, Object> optParameters =  videoStream.getOptParameters();
                                                if(optParameters != null)
                                                {
                                                    subscriptionAnswerDataPacket.put("optParameters", optParameters);
                                                }

                                                subscriptionAnswerPacket.put("data", subscriptionAnswerDataPacket);
                                                writerBuffer.add(subscriptionAnswerPacket);
                                                wakeWriter();
                                            } else {
                                                //Stream not found
                                                JSONObject playAnswerPacket = new JSONObject();
                                                playAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                                playAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "NOT_FOUND").put("streamKey", streamKey));
                                                writerBuffer.add(playAnswerPacket);
                                                wakeWriter();
                                                logger.info("Data request denied for: " + socketConnection.getTrueSocketAddress() + " - stream not found");
                                            }
                                        }catch (Exception e)
                                        {
                                            JSONObject gatewayAnswerPacket = new JSONObject();
                                            gatewayAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                            gatewayAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "MALFORMED_PACKET"));
                                            writerBuffer.add(gatewayAnswerPacket);
                                            wakeWriter();
                                            logger.error("Gateway Request denied for: " + socketConnection.getTrueSocketAddress() +" - malformed packet: " + e.getMessage());
                                            return;
                                        }
                                    } else {
                                        // Not authorized
                                        JSONObject gatewayAnswerPacket = new JSONObject();
                                        gatewayAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                        gatewayAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "NOT_AUTHORIZED"));
                                        writerBuffer.add(gatewayAnswerPacket);
                                        wakeWriter();

                                        logger.warn("Gateway Request denied for: " + socketConnection.getTrueSocketAddress() + " - not authorized with the application");
                                    }
                                } else {
                                    //Invalid license
                                    JSONObject gatewayAnswerPacket = new JSONObject();
                                    gatewayAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                    gatewayAnswerPacket.put("data", new JSONObject().put("status", "failed").put("reason", "INVALID_LICENSE"));
                                    writerBuffer.add(gatewayAnswerPacket);
                                    wakeWriter();
                                    logger.warn("Gateway Data Request denied for: " + socketConnection.getTrueSocketAddress() + " - server license is invalid!");
                                }
                                break;
                            }


                            // Accepted only with a valid license and an authorised client; the
                            // latency value is printed and no reply is sent. A malformed packet is
                            // logged, and unlicensed or unauthorised senders are ignored silently.
                            case "latencyReportPacket":{
                                if(LicenseManager.isLicenseValid()) {
                                    if(isAuthorized) {
                                        try
                                        {
                                            JSONObject packetData = (JSONObject) jsonObject.get("data");
                                            System.out.println(packetData.get("latency"));
                                        }catch (Exception e)
                                        {
                                            logger.info("Error request denied for: " + socketConnection.getTrueSocketAddress() +" - malformed packet: " + e.getMessage());
                                            return;
                                        }
                                    }
                                }
                                break;
                            }

                            // Unknown packet IDs are logged and otherwise ignored, without any
                            // reply to the client.
                            default: {
                                logger.warn("Unknown packetID:  \"" + jsonObject.get("packetID") + "\"");
                                break;
                            }
                        }
                    }else {
                        logger.warn("Unknown packet: \"" + message + "\"");
                    }
                    break;
                }
                // Every non-TEXT opcode, including binary frames, lands here and is only logged.
                default: {
                    logger.warn("Illegal WebSocket Opcode: \"" + webSocketFrame.getOpcode() +"\" for:" + socketConnection.getTrueSocketAddress());
                    break;
                }
            }
        }

    }


    /**
     * Picks the harness for a play request. The packetizer name is matched case-insensitively, so
     * "MSE" and "mse" behave the same. An existing harness of the matching type bound to the same
     * stream key is resumed with play() and returned; otherwise the old harness is shut down and a
     * fresh one is built. Any other name returns null. Called from the play handler while it holds
     * synchObject, and the caller stores the result in the harness field.
     */
    private IOutputPipeline createOrReusePacketizer(IStreamPipeline stream, String packetizer, int startTime)
    {
        // Local result that hides the field; this.harness always refers to the harness currently
        // in use.
        IOutputPipeline harness = null;
        System.out.println("createOrReusePacketizer");
        switch (packetizer.toLowerCase())
        {
            case "mse":{
                if(this.harness != null)
                {
                    if(this.harness.getHarnessType().equals(HarnessType.MSE_WEBSOCKET))
                    {
                        // A reused MSE harness must already have a source; without one it is
                        // replaced rather than resumed.
                        if(this.harness.getSource() != null)
                        {
                            // The source is cast to IStreamPipeline to compare stream keys, e.g. a
                            // harness playing key "ab" is reused for a new request on "ab" but
                            // replaced for "cd".
                            if(((IStreamPipeline)this.harness.getSource()).getStreamKey().equals(stream.getStreamKey()))
                            {
                                harness = this.harness;
                                this.harness.play();

                            } else {
                                this.harness.shutdown();
                                harness = new MSEPlaybackHarness(this);
                            }
                        }else {
                            this.harness.shutdown();
                            harness = new MSEPlaybackHarness(this);
                        }
                    }else {
                        this.harness.shutdown();
                        harness = new MSEPlaybackHarness(this);
                    }
                }else {
                    harness = new MSEPlaybackHarness(this);
                }
                break;
            }
            case "hls":{
                if(this.harness != null)
                {
                    // The HLS branch compares stream keys directly, without the source null check
                    // done in the MSE branch.
                    if(this.harness.getHarnessType().equals(HarnessType.STORM_HLS))
                    {
                        if(((IStreamPipeline)this.harness.getSource()).getStreamKey().equals(stream.getStreamKey()))
                        {
                            harness = this.harness;
                            this.harness.play();
                        } else {
                            this.harness.shutdown();
                            harness = new HLSControlHarness(this);
                        }
                    }else {
                        this.harness.shutdown();
                        harness = new HLSControlHarness(this);
                    }
                }else {
                    harness = new HLSControlHarness(this);
                }
                break;
            }



            default:{
                harness = null;
                break;
            }
        }
        return harness;
    }

    /**
     * Callback from the harness carrying encoded output; it is queued behind any pending JSON
     * replies and the writer is woken.
     */
    public void onPacketizerData(ByteBuffer buffer) {
        writerBuffer.add(buffer);
        wakeWriter();
    }

    /**
     * Callback from the harness for control messages, which share the same ordered outgoing queue
     * as binary data.
     */
    public void onPacketizerMessage(JSONObject json) {
        writerBuffer.add(json);
        wakeWriter();
    }

    /**
     * Starts the writer on the sender thread pool unless it is already running. tryLock keeps
     * callers from blocking: if another thread holds the lock it is already performing this check,
     * so this call simply returns. Marking the writer running before submitting it stops a
     * concurrent caller from submitting a second copy. After delete the writer is null and the
     * call does nothing.
     */
    public void wakeWriter()
    {
        if(writer == null)
        {
            return;
        }
        if (lock.tryLock()) {
            try {
                if(writer.isRunning())
                {
                    return;
                }
                 writer.setRunning();
                 ThreadPoolManager.getSenderThreads().execute(writer);
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        logger.info("Wrapper closing for client: " + socketConnection.getTrueSocketAddress());
        delete();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {

    }

    @Override
    public void onSocketError(Exception e) {
       delete();
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        if(harness != null)
        {
            return harness.getMediaPacketFromBuffer(timeout, unit);
        }
        return null;
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        return  writerBuffer.pool();
    }

    @Override
    public void sendPacket(ByteBuffer buffer) {
        socketConnection.write(buffer);
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {
        if(harness != null)
        {
            harness.createVideoPacket(videoPacket);
        }
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {
        if(harness != null)
        {
            harness.createAudioPacket(audioPacket);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void play() {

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
    public void detachSource() {

    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {

    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {

    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {

    }

    @Override
    public void onMetadata(StreamMetaData metaData) {

    }

    @Override
    public void onSourceStateChange(PipelineState newState) {
        switch (newState)
        {
            case CLOSED:
            case ENDED:
            case ERROR:{
                if(harness != null)
                {
                }
                break;
            }
        }
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void onStatTimerEvent(StatEventType type) {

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
        return id;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    @Override
    public void onSubscriptionUpdate(INotification notification) {
        if(isRemoved || isRemoving){
            return;
        }
        if(notification.getType().equals(NotificationType.ON_STREAM_STATUS_UPDATE)){
            StreamStatusUpdateNotification steamUpdate = (StreamStatusUpdateNotification)notification;
            JSONObject subscriptionUpdatePacket = new JSONObject();
            subscriptionUpdatePacket.put("packetID", StormPackets.SUBSCRIPTION_UPDATE_PACKET);

            JSONObject subscriptionUpdateData = new JSONObject();
            subscriptionUpdateData.put("streamKey", steamUpdate.getStream().getStreamKey());


            JSONArray streamList = new JSONArray();
            JSONObject mainStream = new JSONObject().put("protocol", "storm").put("streamKey", steamUpdate.getStream().getStreamKey());

            // Only subscription clients receive the stream list; a play-only client gets just the
            // stream key and state.
            if(isSubscriptionType) {
                if (steamUpdate.getStream().getStreamMetaData() != null) {
                    StreamMetaData metaData =  steamUpdate.getStream().getStreamMetaData();
                    mainStream.put("streamInfo", new JSONObject().put("label", metaData.getHeight() + "p").put("width", metaData.getWidth()).put("height", metaData.getHeight()).put("bitrate", metaData.getVideoDataRate()));
                }
                // The main stream entry is listed first, e.g. metadata height 1080 gives the label
                // "1080p".
                streamList.put(mainStream);

                if(steamUpdate.getStream().getSubStreamsMap() != null) {
                    for (SubVideoStream subStreamUnit : steamUpdate.getStream().getSubStreamsMap().values()) {
                        if (subStreamUnit.getState().equals(PipelineState.PUBLISHED)) {
                            JSONObject subStream = new JSONObject().put("protocol", "storm").put("streamKey", subStreamUnit.getStreamKey());
                            // Unlike the subscription answer, sub-stream info here comes from the
                            // preset item without checking the sub-stream's metadata.
                            subStream.put("streamInfo", new JSONObject().put("label", subStreamUnit.getPresetItem().getName()).put("width", subStreamUnit.getPresetItem().getVideoWidth()).put("height", subStreamUnit.getPresetItem().getVideoHeight()).put("bitrate", subStreamUnit.getPresetItem().getVideoBitrate()));
                            streamList.put(subStream);
                        }
                    }
                }

                subscriptionUpdateData.put("streamList", streamList);
            }
            // The stream state is sent for every client type, whatever the value of
            // isSubscriptionType.
            subscriptionUpdateData.put("streamState", steamUpdate.getStream().getState());

            subscriptionUpdatePacket.put("data", subscriptionUpdateData);
            writerBuffer.add(subscriptionUpdatePacket);
            wakeWriter();
        }
    }

    @Override
    public boolean isInternal() {
        return false;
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
    public PipelineType getPipelineType() {
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState() {
        return state;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public HarnessType getHarnessType() {
        return HarnessType.WEBSOCKET;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * Tears down this client. isRemoving is set first so status notifications stop being queued
     * during teardown. The writer is shut down and nulled so wakeWriter becomes a no-op, and the
     * harness is shut down; isRemoved is set last. The null checks let a second call, for example
     * an error after a close, pass through without repeating any shutdown.
     */
    public void delete()
    {
        isRemoving = true;
        if(application != null)
        {
            application = null;
        }

        if(writer != null)
        {
            writer.shutdown();
            writer = null;
        }

        if(harness != null)
        {
            harness.shutdown();
            harness = null;
        }

        if(bwMeter != null)
        {
            bwMeter = null;
        }
        isRemoved = true;
    }
}
