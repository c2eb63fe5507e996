/*
 * Serves one WebSocket playback client. It answers the client's JSON control messages and sends
 * media and status back over the same socket. Once attached, the wrapper sends a handshake and an
 * application description. The client then authenticates. Subscription and play requests look up a
 * stream in the application, register this wrapper for status changes and, for play, choose a
 * harness through createOrReusePacketizer. Every outgoing item goes into the WSWriterBuffer,
 * whether it is a JSON reply, an update packet or harness output arriving via onPacketizerData or
 * onPacketizerMessage. wakeWriter then schedules the HarnessWriter, which drains the buffer
 * through getPacketFromQueue and sendPacket. On socket close or error, delete unregisters the
 * wrapper everywhere and shuts down the writer and harness.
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
import com.nordara.storm.streaming.applications.ApplicationType;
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
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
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
 * Plays three roles for one client connection: sink for socket events, output pipeline for the
 * writer thread and the harness, and listener for stream and application status changes. Fields
 * such as harness and streamKey are touched from socket callbacks, stream callbacks and the writer
 * path.
 */
public class WSPlayerWrapper implements ISocketWrapper, IOutputPipeline, IStreamUpdateListener
{
    /**
     * Identifier assigned from outside through setID and returned by getID; nothing in this class
     * derives it.
     */
    private int id;
    private URLAddress urlAddress;
    /**
     * Null until onWrapperAttach runs. Logging, the auth and play handlers and sendPacket all
     * dereference it, so the wrapper must be attached before any message arrives or any write
     * happens.
     */
    private ISocketConnection socketConnection;
    /**
     * Starts as CONNECTED and is set back to CONNECTED by a pause request. It is volatile so that
     * getState callers on other threads see the change.
     */
    private volatile PipelineState state = PipelineState.CONNECTED;
    /**
     * The single outbound queue for this client. JSON replies, update packets and harness byte
     * output are all added here, and the HarnessWriter drains them via getPacketFromQueue.
     */
    private WSWriterBuffer writerBuffer;
    private IApplication application;
    /**
     * Runnable that drains writerBuffer on the sender pool. delete sets it to null, after which
     * wakeWriter schedules nothing.
     */
    private HarnessWriter writer;
    private String userAgent;
    private BandwidthMeter bwMeter; // bandwidth meter

    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;

    volatile boolean isClosed = false;
    /**
     * isRemoving is raised at the start of delete and isRemoved at its end. onStreamChange checks
     * both, so no update packet is built during or after teardown.
     */
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;
    /**
     * Set only by a successful appAuthPacket and never cleared. Subscription, play, pause and
     * latency requests all check it.
     */
    private boolean isAuthorized = false;
    /**
     * The current playback harness chosen by createOrReusePacketizer. Media and pause calls
     * delegate to it. It is shut down and cleared on stream CLOSING and in delete.
     */
    private IOutputPipeline harness;
    /**
     * Set once a subscription request is handled. It tells play requests that a stream listener
     * was already added, and it makes onStreamChange include a stream list in updates.
     */
    private boolean isSubscriptionType = false;
    private Logger logger;
    /**
     * Guards the check-and-start of the writer in wakeWriter so that two callers cannot both
     * submit it.
     */
    private final Lock lock = new ReentrantLock();
    private long startTime = 0;
    /**
     * Monitor shared by harness replacement in play requests, by pause handling and by building
     * subscription update packets, so these never interleave.
     */
    private Object synchObject = new Object();
    private String uniq;
    private double reportedLatency = 0;
    /**
     * True while the wrapper listens on the whole application because a subscribed stream was
     * missing or closing. The next successful subscription uses it to drop that application
     * listener.
     */
    private boolean lastTimeNotFound = false;

    /**
     * Stream key from the last subscription request. The play handler declares a local variable
     * with the same name, so only subscriptions write this field. onStreamChange matches
     * notifications against it.
     */
    private String streamKey;

    // Constructor
    //------------------------------------------------------------------------------------------------------------------
    public WSPlayerWrapper(IApplication application, URLAddress urlAddress)
    {
        bwMeter = new BandwidthMeter();
        // The buffer and the writer are both bound to this wrapper, which is how the writer later
        // reaches getPacketFromQueue and sendPacket.
        writerBuffer = new WSWriterBuffer(this);
        logger = LogManager.getLogger(WSPlayerWrapper.class);

        this.urlAddress = urlAddress;
        this.application = application;
        // Wall-clock milliseconds at construction, reported by getStartTime.
        startTime = System.currentTimeMillis();
        writer = new HarnessWriter(this);
    }
    //------------------------------------------------------------------------------------------------------------------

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

    // Socket Handlers
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onWrapperAttach(ISocketConnection conn) {
        // Stored before anything is queued, because the writer started by wakeWriter below writes
        // through this connection in sendPacket.
        socketConnection = conn;
        logger.info("New Wrapper Created for client: " + conn.getTrueSocketAddress());

        //reply
        JSONObject serverData = new JSONObject();
        // The handshake carries server identity from Config, fixed version fields, the license
        // state as the string valid or invalid, and the server clock in epoch milliseconds.
        serverData.put("name",  Config.getIdentitySettings().getServerName());
        serverData.put("group", Config.getIdentitySettings().getGroupName());
        serverData.put("version", "2.4");
        serverData.put("branch",  "Brightfield");
        serverData.put("protocolVer", 1);
        serverData.put("license", LicenseManager.isLicenseValid() == true ? "valid" : "invalid");
        serverData.put("serverTime", System.currentTimeMillis());

        JSONObject initialPackage = new JSONObject();
        initialPackage.put("packetID", StormPackets.SERVER_HANDSHAKE_PACKET);
        initialPackage.put("data", serverData);

        // The second packet describes the application this wrapper was created for, including
        // whether appAuthPacket will need a token and whether DVR is enabled.
        JSONObject applicationData = new JSONObject();
        applicationData.put("name", application.getName());
        applicationData.put("tokenRequired", application.getSecuritySettings().isEnabled());
        applicationData.put("dvrEnabled", application.getDvrSettings().isEnabled());
        applicationData.put("type", application.getApplicationType());

        JSONObject applicationPackage = new JSONObject();
        applicationPackage.put("packetID", StormPackets.APPLICATION_DATA);
        applicationPackage.put("data", applicationData);

        // Both packets are added before a single wake, so the handshake is queued ahead of the
        // application data.
        writerBuffer.add(initialPackage);
        writerBuffer.add(applicationPackage);
        wakeWriter();
    }

    @Override
    public void onSocketMessage(IFramedata frame)
    {
        // Frames of any other protocol are ignored, and no log entry is written.
        if(frame.getDataProtocol().equals(DataProtocol.WEBSOCKETS)) //protocol is WebSockets
        {
            IWebSocketFrame webSocketFrame = (IWebSocketFrame) frame;
            switch (webSocketFrame.getOpcode()) { //check opcode
                case TEXT: //something incoming from client
                {
                    // Text payloads are decoded as UTF-8 and parsed as one JSON object. Text that
                    // is not a JSON object makes the JSONObject constructor throw, and this method
                    // does not catch that.
                    String message = StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString(); //get the text
                    JSONObject jsonObject = new JSONObject(message);

                    // opt returns null for a missing packetID, which leads to the unknown-packet
                    // log below. A packetID that is present but not a string fails the String
                    // cast.
                    if(jsonObject.opt("packetID") != null) {
                        switch((String)jsonObject.get("packetID")) {

                            // Authentication accepts players only for LIVE and EDGE applications.
                            // With security on, the token is checked against the client address;
                            // with security off, the client is accepted at once. Each outcome
                            // sends exactly one AUTH_RESULT_PACKET.
                            case "appAuthPacket": {
                                JSONObject packetData = (JSONObject) jsonObject.get("data");
                                if(!application.getApplicationType().equals(ApplicationType.LIVE) && !application.getApplicationType().equals(ApplicationType.EDGE)) //check if app is compatible
                                {
                                    logger.warn("Client: \"" + socketConnection.getTrueSocketAddress() + "\" was trying to connect to incompatible application \"" + application.getName() + "\"");

                                    JSONObject authAnswerPacket = new JSONObject();
                                    authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                    authAnswerPacket.put("data", (new JSONObject()).put("answer", "denied").put("reason", "Wrong application!"));
                                    writerBuffer.add(authAnswerPacket);
                                    wakeWriter();
                                }
                                else {
                                    if(application.getSecuritySettings().isEnabled()) //if security is enabled in the app
                                    {
                                        // token, userAgent and uniq must all be present as
                                        // strings. JSONObject.get throws on a missing key, and
                                        // nothing in this case catches it.
                                        String token = (String) packetData.get("token");
                                        userAgent = (String) packetData.get("userAgent");
                                        uniq = (String) packetData.get("uniq");

                                        if (token.equals(""))
                                        {
                                            logger.warn("Client: \"" + socketConnection.getTrueSocketAddress() + "\" did not provide a token for \"" + application.getName() + "\"");

                                            JSONObject authAnswerPacket = new JSONObject();
                                            authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                            authAnswerPacket.put("data", (new JSONObject()).put("answer", "denied").put("reason", "Provided token was empty!"));
                                            writerBuffer.add(authAnswerPacket);
                                            wakeWriter();
                                        }
                                        else
                                        {
                                            // Validation is delegated to the application, which
                                            // also receives the client's socket address.
                                            if(application.isTokenValid(token, socketConnection.getTrueSocketAddress())) //token is valid
                                            {
                                                logger.info("Client: \"" + socketConnection.getTrueSocketAddress() + "\" was successfully authenticated with \"" + application.getName() + "\"");

                                                // This branch and the no-security branch below are
                                                // the only places that grant authorization.
                                                isAuthorized = true;

                                                JSONObject authAnswerPacket = new JSONObject();
                                                authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                                authAnswerPacket.put("data", (new JSONObject()).put("answer", "success"));
                                                writerBuffer.add(authAnswerPacket);
                                                wakeWriter();
                                            }
                                            else //token is invalid
                                            {
                                                logger.warn("Client: \"" + socketConnection.getTrueSocketAddress() + "\" did not provide a proper token for \"" + application.getName() + "\"");

                                                JSONObject authAnswerPacket = new JSONObject();
                                                authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                                authAnswerPacket.put("data", (new JSONObject()).put("answer", "denied").put("reason", "Incorrect token!"));
                                                writerBuffer.add(authAnswerPacket);
                                                wakeWriter();
                                            }
                                        }
                                    }
                                    else //no security, allow straight away
                                    {
                                        logger.info("Client: \"" + socketConnection.getTrueSocketAddress() + "\" was successfully authenticated with \"" + application.getName() + "\" (no token)");

                                        isAuthorized = true;

                                        JSONObject authAnswerPacket = new JSONObject();
                                        authAnswerPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                        authAnswerPacket.put("data", (new JSONObject()).put("answer", "success"));
                                        writerBuffer.add(authAnswerPacket);
                                        wakeWriter();
                                    }
                                }
                            } break;

                            // Subscription runs after license and authorization checks. It looks
                            // up the stream, subscribes to its status changes and answers with the
                            // stream state and the list of playable renditions. It does not start
                            // playback.
                            case "subscriptionRequestPacket": {
                                //check license
                                if(LicenseManager.isLicenseValid())
                                {
                                    if(isAuthorized == true) //client is authorized, else
                                    {
                                        String streamKey = null;

                                        try {
                                            JSONObject packetData = (JSONObject) jsonObject.get("data");
                                            streamKey = (String) packetData.get("streamKey");
                                            // Writes the field, which the local of the same name
                                            // hides, so that onStreamChange can later match
                                            // notifications to this key.
                                            WSPlayerWrapper.this.streamKey = streamKey;

                                            // Set before the lookup, so a later play request skips
                                            // adding its own stream listener even if this
                                            // subscription ends in NOT_FOUND.
                                            isSubscriptionType = true;

                                            //Check if stream is in the list
                                            IStreamPipeline videoStream = application.getStreamByStreamKey(streamKey);
                                            // A key that names a sub-stream is replaced by its
                                            // original stream, so the listener and the reply refer
                                            // to the main stream. If the original is gone, the
                                            // lookup gives null and the NOT_FOUND branch runs.
                                            if (videoStream instanceof SubVideoStream) //streamKey is the of sub stream
                                            {
                                                SubVideoStream subVideoStream = (SubVideoStream) videoStream;
                                                videoStream = application.getStreamByStreamKey(subVideoStream.getOriginalStreamKey()); //get main stream to proceed with process
                                            }

                                            if (videoStream != null) { //if stream was successfully found, add stream listener
                                                //streaming pipeline is present
                                                JSONObject subscriptionAnswerPacket = new JSONObject();
                                                subscriptionAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                                JSONObject subscriptionAnswerDataPacket = new JSONObject();

                                                // After an earlier NOT_FOUND or a CLOSING, the
                                                // wrapper is still registered on the application. It
                                                // is removed here so that updates arrive only
                                                // through the stream listener added next.
                                                if(WSPlayerWrapper.this.lastTimeNotFound) { //stream was missing before, drop the application listener
                                                    WSPlayerWrapper.this.application.removeStreamUpdateListener(WSPlayerWrapper.this);
                                                    WSPlayerWrapper.this.lastTimeNotFound = false;
                                                }

                                                videoStream.addStreamUpdateListener(WSPlayerWrapper.this); //add listener to state changes

                                                //add all needed info in to packet
                                                switch (videoStream.getState()) {
                                                    case PUBLISHED://stream is published status is success
                                                    case NOT_PUBLISHED:
                                                    case AWAITING:
                                                    case UNPUBLISHED:
                                                    {
                                                        subscriptionAnswerDataPacket.put("status", "success");
                                                        subscriptionAnswerDataPacket.put("streamState", videoStream.getState());

                                                        JSONArray streamList = new JSONArray();

                                                        // The main stream is listed first. Its label comes
                                                        // from the metadata height, for example a height of
                                                        // 720 gives the label 720p. Width, height and video
                                                        // data rate are taken from the same metadata.
                                                        JSONObject mainStream = new JSONObject().put("protocol", "storm").put("streamKey", videoStream.getStreamKey());

                                                        if (videoStream.getStreamMetaData() != null) {
                                                            mainStream.put("streamInfo", new JSONObject().put("label", videoStream.getStreamMetaData().getHeight() + "p").put("width", videoStream.getStreamMetaData().getWidth()).put("height", videoStream.getStreamMetaData().getHeight()).put("bitrate", videoStream.getStreamMetaData().getVideoDataRate()));
                                                        }

                                                        streamList.put(mainStream);

                                                        // Only sub-streams that are currently PUBLISHED are
                                                        // listed. Their label and dimensions come from the
                                                        // preset item, but streamInfo is added only when the
                                                        // sub-stream also has metadata.
                                                        if (videoStream.getSubStreamsMap() != null) { //check if adaptive streams exist
                                                            for (SubVideoStream subStreamUnit : videoStream.getSubStreamsMap().values()) { //loop through all adaptive streams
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
                                                    } break;

                                                    default: { //error
                                                        subscriptionAnswerDataPacket.put("status", "failed");
                                                        subscriptionAnswerDataPacket.put("streamState", videoStream.getState());
                                                    } break;
                                                }

                                                // optParameters add
                                                HashMap<String, Object> optParameters = videoStream.getOptParameters();

                                                if (optParameters != null) {
                                                    subscriptionAnswerDataPacket.put("optParameters", optParameters);
                                                }

                                                //push packet in to Writer queue
                                                subscriptionAnswerPacket.put("data", subscriptionAnswerDataPacket);
                                                writerBuffer.add(subscriptionAnswerPacket);
                                                wakeWriter();
                                            } else { //stream not found deny the play
                                                // Without a stream there is no state to report, so
                                                // the reply carries the fixed reason NOT_FOUND and
                                                // echoes the requested key.
                                                JSONObject playAnswerPacket = new JSONObject();
                                                playAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                                playAnswerPacket.put("data", (new JSONObject())
                                                        .put("status", "failed")
                                                        .put("reason", "NOT_FOUND")
                                                        .put("streamKey", streamKey));

                                                // Records that the wrapper now listens on the whole
                                                // application, so a later successful subscription
                                                // removes that listener first.
                                                lastTimeNotFound = true;

                                                // Listening on the whole application lets
                                                // onStreamChange tell the client once a stream with
                                                // this key reports a status change.
                                                application.addStreamUpdateListener(WSPlayerWrapper.this); //add update listener, when stream is present send update message
                                                writerBuffer.add(playAnswerPacket);
                                                wakeWriter();
                                                logger.info("Data request denied for: " + socketConnection.getTrueSocketAddress() + " - stream not found");
                                            }
                                        } catch (Exception e) {
                                            JSONObject gatewayAnswerPacket = new JSONObject();
                                            gatewayAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                            gatewayAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "MALFORMED_PACKET"));
                                            writerBuffer.add(gatewayAnswerPacket);
                                            wakeWriter();
                                            logger.error("Gateway Request denied for: " + socketConnection.getTrueSocketAddress() + " - malformed packet: " + e.getMessage());
                                        }
                                    } else {
                                        // An unauthenticated subscription is refused before the
                                        // packet data is read.
                                        JSONObject gatewayAnswerPacket = new JSONObject();
                                        gatewayAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                        gatewayAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "NOT_AUTHORIZED"));
                                        writerBuffer.add(gatewayAnswerPacket);
                                        wakeWriter();
                                        logger.warn("Gateway Request denied for: " + socketConnection.getTrueSocketAddress() + " - not authorized with the application");
                                    }
                                }
                                else
                                {
                                    // With an invalid license, nothing in the request is examined.
                                    JSONObject gatewayAnswerPacket = new JSONObject();
                                    gatewayAnswerPacket.put("packetID", StormPackets.SUBSCRIPTION_RESULT_PACKET);
                                    gatewayAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "INVALID_LICENSE"));
                                    writerBuffer.add(gatewayAnswerPacket);
                                    wakeWriter();
                                    logger.warn("Gateway Data Request denied for: " + socketConnection.getTrueSocketAddress() + " - server license is invalid!");
                                }
                            } break;

                            // Play validates the request, resolves the stream, chooses or reuses a
                            // harness and replies with the stream state. The harness is linked to
                            // the stream only if the stream is already PUBLISHED.
                            case "playRequestPacket": {
                                if(LicenseManager.isLicenseValid()) //if license is valid, else
                                {
                                    if(isAuthorized) //if client is authorized, else
                                    {
                                        //stream info
                                        JSONObject playAnswerPacket = new JSONObject();
                                        // These locals hide the streamKey and startTime fields, so
                                        // this handler changes neither field.
                                        String streamKey = null;
                                        String packetizer = null;
                                        int startTime = 0;

                                        try
                                        {
                                            JSONObject packetData = (JSONObject) jsonObject.get("data");
                                            streamKey = (String) packetData.get("streamKey");
                                            packetizer = (String) packetData.get("packetizer");
                                            // startTime must parse as an Integer. A missing key,
                                            // or a value such as a fractional number, makes get or
                                            // the cast throw. The client then gets a Malformed
                                            // packet denial and the method returns.
                                            startTime = (Integer) packetData.get("startTime");
                                        }
                                        catch(Exception e)
                                        {
                                            playAnswerPacket = new JSONObject();
                                            playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                            playAnswerPacket.put("data", (new JSONObject()).put("status", "denied").put("reason", "Malformed packet!"));
                                            writerBuffer.add(playAnswerPacket);
                                            wakeWriter();
                                            logger.warn("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - malformed packet: " + e.getMessage());
                                            return;
                                        }

                                        // A key must be longer than one character, so a one-letter
                                        // key such as a is answered with incorrectStreamKey.
                                        if (streamKey != null && streamKey.length() > 1) //validate if key is correct
                                        {
                                            //Check if stream is in the list
                                            IStreamPipeline videoStream = application.getStreamByStreamKey(streamKey);

                                            // A missing stream is answered and the method returns
                                            // before any harness is created or changed. Unlike
                                            // subscription, no application listener is added.
                                            if (videoStream == null) {
                                                playAnswerPacket = new JSONObject();
                                                playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                playAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", PipelineState.NOT_FOUND).put("streamKey", streamKey));
                                                writerBuffer.add(playAnswerPacket);
                                                wakeWriter();
                                                logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - stream not found");
                                                return;
                                            } else {
                                                // The same lock is taken by pause handling and by
                                                // onStreamChange, so those run either before or
                                                // after the harness swap, never during it.
                                                synchronized (synchObject) {
                                                    //check whether chosen packetizer is available, if so start and link harness else
                                                    harness = createOrReusePacketizer(videoStream, packetizer, startTime); //we create or reuse packetizer depends if we have old one

                                                    //check packetizer
                                                    if (harness != null) {
                                                        //streaming pipeline is present
                                                        if (videoStream != null) { //if stream was successfully found, add stream listener
                                                            // A subscribed client already registered on the
                                                            // stream in the subscription handler, so the
                                                            // listener is not added a second time here.
                                                            if (isSubscriptionType == false) { //if play wrapper is not subscription adding stream update listener
                                                                videoStream.addStreamUpdateListener(this);
                                                            }

                                                            // States not listed here, such as ENDED or ERROR,
                                                            // match no case. No reply is sent and the harness
                                                            // stays unlinked.
                                                            switch (videoStream.getState()) {
                                                                case PUBLISHED://stream is published status is success
                                                                {
                                                                    playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                                    playAnswerPacket.put("data", (new JSONObject()).put("status", "success").put("streamState", videoStream.getState()).put("streamKey", streamKey));
                                                                    writerBuffer.add(playAnswerPacket);
                                                                    wakeWriter();
                                                                    // The success reply is queued before the harness is
                                                                    // linked to the stream and begins producing output.
                                                                    harness.attachSource(videoStream); //link stream with packetizer
                                                                    logger.info("Play request successfully for: " + socketConnection.getTrueSocketAddress());
                                                                }
                                                                break;

                                                                case NOT_PUBLISHED:
                                                                case AWAITING:
                                                                case CLOSING:
                                                                case CLOSED:
                                                                case UNPUBLISHED:
                                                                // In these states the client is told success with
                                                                // the current state. The harness exists but is not
                                                                // linked to the stream here.
                                                                case INITIALIZED: //client will wait
                                                                {
                                                                    playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                                    playAnswerPacket.put("data", (new JSONObject()).put("status", "success").put("streamState", videoStream.getState()).put("streamKey", streamKey));
                                                                    writerBuffer.add(playAnswerPacket);
                                                                    wakeWriter();
                                                                    logger.info("Play request partly successfully for: " + socketConnection.getTrueSocketAddress() + " - state:" + videoStream.getState());
                                                                }
                                                                break;
                                                            }
                                                        } else { //stream not found deny the play
                                                            playAnswerPacket = new JSONObject();
                                                            playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                            playAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", PipelineState.NOT_FOUND).put("streamKey", streamKey));
                                                            writerBuffer.add(playAnswerPacket);
                                                            wakeWriter();
                                                            logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - stream not found");
                                                        }
                                                    } else {
                                                        playAnswerPacket = new JSONObject();
                                                        playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                                        playAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "Unable to create packetizer").put("streamKey", streamKey));
                                                        writerBuffer.add(playAnswerPacket);
                                                        wakeWriter();
                                                        logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - unable to create packetizer");
                                                    }
                                                    // Leaves the packet-type switch, and the lock is
                                                    // released as the block exits.
                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            playAnswerPacket = new JSONObject();
                                            playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                            playAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "incorrectStreamKey"));
                                            writerBuffer.add(playAnswerPacket);
                                            wakeWriter();
                                            logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - incorrect streamKey");
                                        }
                                    }
                                    else
                                    {
                                        JSONObject playAnswerPacket = new JSONObject();
                                        playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                        playAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "Not authorized"));
                                        writerBuffer.add(playAnswerPacket);
                                        wakeWriter();
                                        logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - not authorized with the application");
                                    }
                                }
                                else
                                {
                                    JSONObject playAnswerPacket = new JSONObject();
                                    playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                    playAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "Invalid license"));
                                    writerBuffer.add(playAnswerPacket);
                                    wakeWriter();
                                    logger.error("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - server license is invalid!");
                                }
                            } break;

                            // A successful pause sends no reply. The state returns to CONNECTED
                            // and the current harness, if any, is paused but kept, so a later play
                            // request for the same stream can resume it.
                            case "pauseRequestPacket": {
                                //client want to stop stream, set state to CONNECTED, wake producer to end
                                synchronized (synchObject) {
                                    if(isAuthorized == true) { //if client is authorized, else
                                        state = PipelineState.CONNECTED;

                                        if (harness != null) {
                                            harness.pause();
                                        }
                                    }
                                    else
                                    {
                                        // An unauthorized pause is answered with a
                                        // PLAY_RESULT_PACKET, the same packet type that play
                                        // results use.
                                        JSONObject playAnswerPacket = new JSONObject();
                                        playAnswerPacket.put("packetID", StormPackets.PLAY_RESULT_PACKET);
                                        playAnswerPacket.put("data", (new JSONObject()).put("status", "failed").put("reason", "notAuthorized"));
                                        writerBuffer.add(playAnswerPacket);
                                        wakeWriter();
                                        logger.info("Play request denied for: " + socketConnection.getTrueSocketAddress() + " - not authorized with the application");
                                    }
                                }
                            } break;

                            // Only the data object is read. If it is missing, the error is logged
                            // and no reply is sent.
                            case "latencyReportPacket": {
                                if(LicenseManager.isLicenseValid()) { //if license is valid, else

                                    if (isAuthorized == true) { //if client is authorized, else
                                        //player sends back information of the latency
                                        try {
                                            JSONObject packetData = (JSONObject) jsonObject.get("data");
                                        } catch (Exception e) {
                                            logger.info("Error request denied for: " + socketConnection.getTrueSocketAddress() + " - malformed packet: " + e.getMessage());
                                        }
                                    }
                                }
                                else
                                {
                                    break;
                                }

                            } break;

                            // Unrecognised packet types are logged and otherwise ignored.
                            default:
                                logger.warn("Unknown packetID:  \"" + jsonObject.get("packetID") + "\"");
                            break;
                        }
                    }
                    else
                    {
                        logger.warn("Unknown packet: \"" + message + "\"");
                    }
                }break;

                // Only TEXT frames carry requests; any other opcode is logged and dropped.
                default:
                    logger.warn("Illegal WebSocket Opcode: \"" + webSocketFrame.getOpcode() + "\" for:" + socketConnection.getTrueSocketAddress());
                    break;
            }
        }
    }

    /**
     * Picks the harness for a play request. The name is matched case-insensitively, so MSE and mse
     * both select MSEPlaybackHarness. The current harness is resumed with play() only when its
     * type matches and its source has the requested stream key. Otherwise it is shut down and a
     * new one bound to this wrapper is built. An unknown name returns null.
     */
    private IOutputPipeline createOrReusePacketizer(IStreamPipeline stream, String packetizer, int startTime)
    {
        IOutputPipeline harness = null;

        // reuse the current harness when type and stream match, otherwise replace it
        switch(packetizer.toLowerCase())
        {
            case "mse": {
                if(this.harness == null) {
                    harness = new MSEPlaybackHarness(this);
                } else {
                    // A source is needed to compare stream keys, so an MSE harness without one is
                    // replaced rather than reused.
                    if(this.harness.getHarnessType().equals(HarnessType.MSE_WEBSOCKET)) {
                        if(this.harness.getSource() != null)
                        {
                            if (((IStreamPipeline) this.harness.getSource()).getStreamKey().equals(stream.getStreamKey())) { // same stream use same MSE
                                harness = this.harness;
                                this.harness.play();
                            } else {
                                this.harness.shutdown();
                                harness = new MSEPlaybackHarness(this);
                            }
                        }
                        else
                        {
                            this.harness.shutdown();
                            harness = new MSEPlaybackHarness(this);
                        }
                    } else {
                        this.harness.shutdown();
                        harness = new MSEPlaybackHarness(this);
                    }
                }
            } break;

            // hls selects HLSControlHarness under the same reuse rule as mse. The source check and
            // the key comparison are folded into one condition.
            case "hls": {
                if(this.harness == null) {
                    harness = new HLSControlHarness(this);
                } else {
                    if(this.harness.getHarnessType().equals(HarnessType.STORM_HLS)) {
                        if (this.harness.getSource() != null && ((IStreamPipeline) this.harness.getSource()).getStreamKey().equals(stream.getStreamKey())) { // same stream use same HLS harness
                            harness = this.harness;
                            this.harness.play();
                        } else {
                            this.harness.shutdown();
                            harness = new HLSControlHarness(this);
                        }
                    } else {
                        this.harness.shutdown();
                        harness = new HLSControlHarness(this);
                    }
                }
            } break;

            // Any other name, for example dash, yields null, and the play handler replies Unable
            // to create packetizer.
            default:
                harness = null;
            break;
        }

        return harness;
    }

    /**
     * Receives binary output for this client and queues it. Each call also wakes the writer.
     */
    public void onPacketizerData(ByteBuffer buffer) {
        writerBuffer.add(buffer);
        wakeWriter();
    }

    /**
     * JSON counterpart of onPacketizerData. It uses the same buffer, so messages and data share
     * one outbound queue.
     */
    public void onPacketizerMessage(JSONObject json) {
        writerBuffer.add(json);
        wakeWriter();
    }

    public void wakeWriter() {
        // The field is read once, so a delete that clears it mid-call cannot make the rest of this
        // method use null.
        HarnessWriter writer = this.writer;
        if(writer == null)
            return;

        // Every caller takes the lock, so none skips a wake while another is just starting the
        // writer.
        lock.lock();
        try {
            // A writer that is already running is left alone. Otherwise it is marked running
            // before it is submitted, so the next caller sees it running and does not submit it
            // again.
            if (writer.isRunning())
                return;
            else {
                writer.setRunning();
                ThreadPoolManager.getSenderThreads().execute(writer);
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        // Close and error both end in delete, whose flags turn a second call into a no-op.
        logger.info("Wrapper closing for client: " + socketConnection.getTrueSocketAddress());
        delete();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {

    }

    @Override
    public void onSocketError(Exception e) {
        // An error tears the wrapper down in the same way as a close.
        delete();
    }


    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException { //Get Media Packet for MSE purpose!
        // Delegates to the current harness. With no harness it returns null at once instead of
        // waiting for the timeout.
        if(harness != null) {
            return harness.getMediaPacketFromBuffer(timeout, unit);
        }

        return null;
    }

    @Override
    public ByteBuffer getPacketFromQueue() { //HarnessWriter looks for data here
        // Called by the writer to take the next item; it delegates to the buffer's pool method.
        return writerBuffer.pool();
    }

    @Override
    public void sendPacket(ByteBuffer buffer) {
        // Writes directly on the connection stored by onWrapperAttach.
        socketConnection.write(buffer);
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) //Put Video packet into MSE queue
    {
        // Media is dropped when no harness is set, for example before the first play or after a
        // CLOSING has cleared it.
        if(harness != null)
            harness.createVideoPacket(videoPacket);
    }

    /**
     * The audio path follows the same rule as video: it is forwarded only when a harness exists.
     */
    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {  //Put audio packet into MSE queue
        if(harness != null)
            harness.createAudioPacket(audioPacket);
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

    /**
     * Reacts to state changes of a stream this wrapper registered on.
     */
    @Override
    public void onSourceStateChange(PipelineState newState) {
        switch (newState) {
            // On CLOSING the wrapper falls back to listening on the application, so onStreamChange
            // can report the stream when it returns. The harness is shut down and cleared, so the
            // next play builds a fresh one.
            case CLOSING: {
                lastTimeNotFound = true;
                application.addStreamUpdateListener(this);
                if (harness != null) {
                    harness.shutdown();
                    harness = null;
                }
            } break;

            case ENDED:
            case CLOSED:
            case ERROR: {
                if (harness != null) {
                }
                System.out.println(newState);
            } break;

            case NOT_PUBLISHED:
            case PUBLISHED:
                break;
        }
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {
        //do nothing
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
        //do nothing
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

    /**
     * Set only from an appAuthPacket while security is enabled; otherwise it stays null.
     */
    public String getUserAgent() {return userAgent;}

    // Global Listener
    @Override
    public void onStreamChange(INotification notification) {

        //check if i'm not removed
        if(isRemoved == false && isRemoving == false)
        {
            // Only status updates for the key stored by a subscription produce a packet. A client
            // that only sent play requests leaves that key null, so it receives none here.
            if(notification.getType().equals(NotificationType.ON_STREAM_STATUS_UPDATE))
            {
                StreamStatusUpdateNotification steamUpdate = (StreamStatusUpdateNotification)notification;
                if(streamKey != null && streamKey.equals(steamUpdate.getStream().getStreamKey())) {
                    // Taken under the same lock as harness swaps and pause, so an update is queued
                    // before or after those steps, not in the middle of them.
                    synchronized (synchObject) {
                        //construct packet and update user
                        JSONObject subscriptionUpdatePacket = new JSONObject();
                        subscriptionUpdatePacket.put("packetID", StormPackets.SUBSCRIPTION_UPDATE_PACKET);
                        JSONObject subscriptionUpdateData = new JSONObject();
                        subscriptionUpdateData.put("streamKey", steamUpdate.getStream().getStreamKey());

                        JSONArray streamList = new JSONArray();

                        JSONObject mainStream = new JSONObject().put("protocol", "storm").put("streamKey", steamUpdate.getStream().getStreamKey());

                        // Subscribed clients also get a refreshed stream list, built as in the
                        // subscription reply, except that a published sub-stream gets streamInfo
                        // even without metadata.
                        if (isSubscriptionType) {
                            if (steamUpdate.getStream().getStreamMetaData() != null) {
                                StreamMetaData metaData = steamUpdate.getStream().getStreamMetaData();
                                mainStream.put("streamInfo", new JSONObject().put("label", metaData.getHeight() + "p").put("width", metaData.getWidth()).put("height", metaData.getHeight()).put("bitrate", metaData.getVideoDataRate()));
                            }

                            streamList.put(mainStream);

                            if (steamUpdate.getStream().getSubStreamsMap() != null) { //check if adaptive streams exist
                                for (SubVideoStream subStreamUnit : steamUpdate.getStream().getSubStreamsMap().values()) {
                                    //loop through all adaptive streams
                                    if (subStreamUnit.getState().equals(PipelineState.PUBLISHED)) {
                                        JSONObject subStream = new JSONObject().put("protocol", "storm").put("streamKey", subStreamUnit.getStreamKey());
                                        subStream.put("streamInfo", new JSONObject().put("label", subStreamUnit.getPresetItem().getName()).put("width", subStreamUnit.getPresetItem().getVideoWidth()).put("height", subStreamUnit.getPresetItem().getVideoHeight()).put("bitrate", subStreamUnit.getPresetItem().getVideoBitrate()));
                                        streamList.put(subStream);
                                    }
                                }
                            }

                            subscriptionUpdateData.put("streamList", streamList);
                        }

                        // The state is read from the stream when the packet is built, not copied
                        // from the notification.
                        PipelineState newState = steamUpdate.getStream().getState();
                        subscriptionUpdateData.put("streamState", newState);
                        subscriptionUpdatePacket.put("data", subscriptionUpdateData);
                        writerBuffer.add(subscriptionUpdatePacket);
                        wakeWriter();
                    }
                }
            }
        }
    }

    // Getters and Setters
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public int getVideoPacketCount() {
        // The packet counters keep their starting value of zero, because no method in this class
        // changes them.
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
        // Returns null after delete, which clears the meter.
        return bwMeter;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public HarnessType getHarnessType() {
        // Reports WEBSOCKET for the wrapper itself. This differs from MSE_WEBSOCKET and STORM_HLS,
        // which createOrReusePacketizer uses to identify harness types.
        return HarnessType.WEBSOCKET;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void delete() {
        // isRemoving is raised first so that onStreamChange stops building packets during
        // teardown. isRemoved is set only once everything is released.
        if(isRemoving == false && isRemoved == false) {
            isRemoving = true;

            // The wrapper stops listening on the application and on every stream it may have
            // joined. Clearing the application means nothing that relies on it can run after
            // teardown.
            if(application != null) {
                application.removeStreamUpdateListener(this);
                // Every stream and sub-stream is visited because the wrapper may have registered
                // on a main stream through subscription or play, on top of any application
                // listener.
                for (IStreamPipeline stream : application.getVideoStreamList()) {
                    stream.removeStreamUpdateListener(this);
                    if (stream.getSubStreamsMap() != null) {
                        for (SubVideoStream subStream : stream.getSubStreamsMap().values()) {
                            subStream.removeStreamUpdateListener(this);
                        }
                    }
                }
                // Once cleared, no handler in this class can reach the application's streams,
                // settings or listeners.
                application = null;
            }

            // Shutting down and clearing the writer makes later wakeWriter calls return early.
            if(writer != null) {
                writer.shutdown();
                writer = null;
            }

            // The harness is shut down after the writer, so any output it still hands to
            // onPacketizerData is queued but never scheduled for sending.
            if(harness != null)
            {
                harness.shutdown();
                harness = null;
            }

            if(bwMeter != null)
                bwMeter = null;

            isRemoved = true;
        }
    }
    //------------------------------------------------------------------------------------------------------------------
}
