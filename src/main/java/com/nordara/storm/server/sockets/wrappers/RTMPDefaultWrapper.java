/*
 * Wraps a newly accepted RTMP connection for one application, answers the control and command
 * messages a client sends before it publishes or plays, and then hands the socket to a publish
 * source or a playback harness. initiate sends the opening control frames, and onSocketMessage
 * passes each AMF0 command to parseAMF0CommandMessages. That method checks the application
 * settings together with the authorization and cluster flags, which callers set through the
 * setters. A successful publish or play sets socketConnection to null and calls delete, so the
 * socket's new owner keeps it open and later close or error callbacks on this wrapper do nothing.
 */
package com.nordara.storm.server.sockets.wrappers;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPBandwidthFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.sockets.rtmp.RTMPFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPublishFrameBuilder;
import com.nordara.storm.server.threads.MultiPacketSender;
import com.nordara.storm.server.threads.SinglePacketSender;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.RTMPCloudPlaybackHarness;
import com.nordara.storm.streaming.pipeline.source.RTMPPublishSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-connection state that lasts until publish or play: the authorization flags and authData come
 * from outside callers through the setters, and isCluster lifts the playback restrictions.
 */
public class RTMPDefaultWrapper implements ISocketWrapper {
    private ISocketConnection socketConnection;
    private IApplication application;
    /**
     * Read by the publish and play checks when auth is enabled, and copied into the
     * RTMPPublishSource created on publish.
     */
    private boolean isAuthorized = false;
    private boolean isAuthorizing = false;
    volatile boolean isClosed = false;
    /**
     * Set only by delete; onSocketClose, onSocketError and shutdown check it first, so a wrapper
     * that has handed off or torn down its socket does no second teardown. It is volatile so a
     * write on one thread is seen by callbacks on another.
     */
    volatile boolean isRemoved = false;
    private AuthData authData;
    /**
     * When true, play skips both the playback-enabled check and the playback auth check.
     */
    private boolean isCluster = false;

    private Logger logger = LogManager.getLogger(RTMPDefaultWrapper.class);

    /**
     * Chunk size announced to the client by initiate.
     */
    public static final int DEFAULT_SET_CHUNK_SIZE = 4096;

    /**
     * Registers itself on the connection, so that connection's message and close callbacks arrive
     * at this wrapper.
     */
    public RTMPDefaultWrapper(ISocketConnection socketConnection, IApplication application) {
        this.application = application;
        this.socketConnection = socketConnection;
        this.socketConnection.attachSocketWrapper(this);

        logger.info("RTMPDefaultWrapper has been wrapper around: " + socketConnection.getTrueSocketAddress());
    }

    public void onWrapperAttach(ISocketConnection conn) {

    }

    /**
     * Sends five frames as one batch: window acknowledgement size 2,500,000, peer bandwidth
     * 2,500,000 with the value 2, STREAM_BEGIN for stream 0, chunk size DEFAULT_SET_CHUNK_SIZE,
     * and the connect success result.
     */
    public void initiate() {
        IRTMPFrame[] frames = new IRTMPFrame[]{
                new RTMPWindowAckFrame(2500000),
                new RTMPBandwidthFrame(2500000, 2),
                new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0),
                new RTMPSetChunkFrame(DEFAULT_SET_CHUNK_SIZE),
                RTMPAuthFrameBuilder.createAMF0ConnectSuccessResult(3, 0)
        };

        MultiPacketSender.sendMessage(socketConnection, frames);
    }

    /**
     * Only COMMAND_AMF0 frames are acted on; every other frame type falls through the switch and
     * is ignored.
     */
    public void onSocketMessage(IFramedata frame) {
        IRTMPFrame rtmpFrame = (IRTMPFrame) frame;

        switch (rtmpFrame.getRTMPFrameType()) {
            case COMMAND_AMF0:
                parseAMF0CommandMessages(rtmpFrame);
                break;
        }
    }

    /**
     * The AMF0 command list holds the command name at index 0, the numeric transaction id at index
     * 1 and, for releaseStream, publish and play, the stream name or key at index 3. A command
     * name not matched below gets no reply.
     */
    private void parseAMF0CommandMessages(IRTMPFrame frame) {
        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame) frame;
        String command = (String) commandFrame.getCommand().get(0);
        int messageStreamID;
        switch (command) {
            // releaseStream only runs the publish checks; when they pass it just logs and sends no
            // reply, so the client goes on to the later commands.
            case "releaseStream":
                messageStreamID = frame.getHeader().getMessageStreamID();
                String streamName = (String) commandFrame.getCommand().get(3);

                if (application.getRTMPControllerSettings().getIfAllowStreamPublish() == false) {
                    logger.warn("Publishing not allowed on: \"" + application.getName() + "\" (via releaseStream)");

                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));
                    return;
                } else if(application.getStreamByStreamKey(streamName) != null && application.getStreamByStreamKey(streamName).getState().equals(PipelineState.HIBERNATED) == false && application.getRTMPControllerSettings().getIfAllowStreamOverwrite() == false) {
                    logger.warn("Cannot overwrite stream \"" + streamName + "\" on \"" + application.getName() + "\"");

                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Publish.Denied", "Stream name is already in use: " + streamName));
                    return;
                }

                logger.info("Preparing release on \"" + streamName + "\"");
                break;
            case "FCPublish":
                // The FCPublish result goes back on the chunk stream id read from the request
                // header.
                int chunkStreamID = commandFrame.getHeader().getChunkSteamID();
                SinglePacketSender.sendMessage(socketConnection, RTMPFrameBuilder.createAMF0FCPublishResult(chunkStreamID, 0));
                break;
            case "createStream":
                // AMF0 numbers arrive as Double, so the transaction id is cast to double and then
                // rounded; for example 2.0 becomes 2 in the reply.
                double commandID = (double) commandFrame.getCommand().get(1);

                SinglePacketSender.sendMessage(socketConnection, RTMPFrameBuilder.createAMF0CreateStreamResult((int) Math.round(commandID), 3, 0));
                break;
            case "publish":
                messageStreamID = frame.getHeader().getMessageStreamID();
                String streamKey = (String) commandFrame.getCommand().get(3);
                // The checks run in this order: license, publishing allowed, connection authorized
                // when auth is enabled, the application's own authorization (given authData, which
                // stays null if setAuthData was never called), and overwrite. The first that fails
                // sends a NetStream.Publish.Denied onStatus and returns with the connection still
                // open.
                if (LicenseManager.isLicenseValid()) {

                    if (!application.getRTMPControllerSettings().getIfAllowStreamPublish()) {
                        logger.info("Publishing not allowed on: \"" + application.getName() + "\" (via publish)");
                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));
                        return;
                    } else if (application.getRTMPControllerSettings().getAuthSettings().getIfEnabled() && isAuthorized == false) {
                        logger.info("Publishing not allowed on: \"" + application.getName() + "\" (this connection was not authorized!)");
                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));
                        return;
                    } else if (!application.makePublishAuthorization(authData, streamKey, socketConnection.getTrueSocketAddress())) {
                        logger.warn("Request authorization failed: " + streamKey + " on " + application.getName());
                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Publish.Denied", "Authorization failed"));
                        return;
                    } else if (application.getStreamByStreamKey(streamKey) != null && application.getStreamByStreamKey(streamKey).getState().equals(PipelineState.HIBERNATED) == false &&
                            application.getRTMPControllerSettings().getIfAllowStreamOverwrite() == false) {
                        logger.info("Cannot overwrite: " + streamKey + " on " + application.getName());

                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Publish.Denied", "Stream name is already in use: " + streamKey));
                        return;
                    }


                    logger.info("Publishing new stream \"" + streamKey + "\" on: \"" + application.getName() + "\"");
                    // Unlike play, publish creates the stream when no stream has this key.
                    IStreamPipeline videoStream = application.getOrCreateStreamByStreamKey(streamKey);

                    if (videoStream != null) {
                        // An existing source is detached from both ends before shutdown, so only
                        // the new publisher feeds videoStream and the old one's close no longer
                        // reaches it.
                        ITransportPipeline existingSource = videoStream.getSource();
                        if (existingSource != null) {
                            videoStream.detachSource();
                            existingSource.detachTarget(videoStream);
                            existingSource.shutdown();
                        }
                        // The new source takes over the socket and receives this connection's
                        // authorization flag.
                        RTMPPublishSource publishWrapper = new RTMPPublishSource(socketConnection, streamKey, application, videoStream);
                        publishWrapper.setIfAuthorized(isAuthorized);
                        videoStream.attachSource(publishWrapper);

                        // Send STREAM_BEGIN followed by the publish result
                        IRTMPFrame[] frames = new IRTMPFrame[]{
                                new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0, 2, 0),
                                RTMPFrameBuilder.createAMF0PublishResult(streamKey, 3, messageStreamID, 0x1AB88232)
                        };

                        // STREAM_BEGIN and the publish result go out together, before this wrapper
                        // drops its reference to the socket.
                        MultiPacketSender.sendMessage(socketConnection, frames);

                        // The connection now belongs to the publish source
                        socketConnection = null;
                        // socketConnection is already null here, so delete skips the close and
                        // only marks this wrapper removed, so it ignores later callbacks.
                        delete();
                    } else {
                        logger.info("No videoStream was returned from the application, closing connection");
                        // The socket is still held, so the resulting onSocketClose callback runs
                        // delete normally.
                        socketConnection.close();
                    }
                } else {
                    logger.error("Publishing not allowed on: \"" + application.getName() + "\" (server license is invalid)");

                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));

                    return;
                }

                break;
            case "getStreamLength":
                // The reply carries fixed values, "_result", 3, null and 0, sent with 3 and stream
                // id 0, whatever stream the request named.
                List<Object> result = new ArrayList<Object>();
                result.add("_result");
                result.add((int) 3);
                result.add(null);
                result.add(0);
                IRTMPFrame rtmpframe = new RTMPCommandAMF0Frame(result, 3);
                rtmpframe.setStreamID(0);

                SinglePacketSender.sendMessage(socketConnection, rtmpframe);
                break;
            case "play":
                messageStreamID = frame.getHeader().getMessageStreamID();
                streamName = (String) commandFrame.getCommand().get(3);

                // Cluster connections skip both the playback-enabled check and the auth check, which
                // asks players for authorization only when the application requires it of them.
                if(application.getRTMPControllerSettings().getIfAllowClientPlayback() == false && isCluster == false) {
                    logger.warn("Playback not allowed on: \"" + application.getName() + "\" (via play)");
                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Play.Denied", "Playback is not allowed"));
                    return;
                } else if (application.getRTMPControllerSettings().getAuthSettings().getIfEnabled() && application.getRTMPControllerSettings().getIfPlaybackAuthRequired()
                        && isAuthorized == false && isCluster == false) {
                    logger.warn("Playback not authorized on: \"" + application.getName() + "\" (via play)");
                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Play.Denied", "Playback is not allowed"));

                    return;
                }

                System.out.println("prosimy o: " + streamName);
                // play only looks up an existing stream and never creates one; the harness becomes
                // a target of that stream and takes over the socket, and the wrapper then hands
                // off the same way publish does.
                IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                if(videoStream != null) {
                    logger.info("Cloud Playback for a Stream: \"" + streamName + "\" on: \"" + application.getName() + "\"");
                    ITransportPipeline playbackWrapper = new RTMPCloudPlaybackHarness(socketConnection, videoStream, application);
                    videoStream.attachTarget(playbackWrapper);
                    socketConnection = null;
                    delete();
                    break;
                } else {
                    logger.warn("Stream is not in the right state: " + streamName + " on " + application.getName());
                    // An unknown stream name gets a NetStream.Play.Denied status and the
                    // connection stays open.
                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus(3, messageStreamID, 0x1AB88232, "error", "NetStream.Play.Denied", "Stream name is already in use: " + streamName));
                    return;
                }
        }
    }

    /**
     * After a handoff socketConnection is null, but isRemoved is already true, so the early return
     * keeps the log line below from reading it.
     */
    public void onSocketClose(int code, String reason, boolean remote) {
        if (isRemoved == true) {
            return;
        }

        logger.info("Socket closed for DefaultRTMPWrapper: " + socketConnection.getTrueSocketAddress());
        delete();
    }

    public void onSocketClosing(int code, String reason, boolean remote) {

    }

    /**
     * Treated like a remote close: the exception is logged and the wrapper is deleted unless it
     * was already removed.
     */
    public void onSocketError(Exception e) {
        if (isRemoved == true) {
            return;
        }

        logger.info("Socket closed due to error for DefaultRTMPWrapper: ", e);
        delete();
    }

    /**
     * External teardown path, guarded by isRemoved like the socket callbacks.
     */
    public void shutdown() {
        if (isRemoved == true) {
            return;
        }

        logger.info("Shutting down DefaultRTMPWrapper");
        delete();
    }

    /**
     * Closes the socket only when it is still held and neither closed nor closing, so a socket
     * that is already shutting down is not closed again. It then clears logger and application, so
     * getApplication returns null afterwards and methods that log must not run after this.
     */
    public void delete() {
        if (socketConnection != null && socketConnection.isClosed() == false && socketConnection.isClosing() == false) {
            socketConnection.close();
        }

        isRemoved = true;
        logger = null;
        application = null;
    }

    /**
     * Logs through logger and reads socketConnection, so it must be called while the wrapper still
     * holds both, that is before delete or a handoff. The stored data is later passed to
     * makePublishAuthorization.
     */
    public void setAuthData(AuthData newAuthData) {
        logger.info("Auth data has been attached to user: " + socketConnection.getTrueSocketAddress());
        this.authData = newAuthData;
    }

    public AuthData getAuthData() {
        return authData;
    }

    /**
     * Stored for outside callers only; nothing in this class reads isAuthorizing.
     */
    public void setIfAuthorizing(boolean isAuthorizing) {
        this.isAuthorizing = isAuthorizing;
    }

    public boolean getIfAuthorizing() {
        return isAuthorizing;
    }

    public boolean getIfAuthorized() {
        return isAuthorized;
    }

    public void setIfAuthorized(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    /**
     * Lets outside code mark the connection as a cluster link; set it before play for the
     * exemption to apply.
     */
    public void setIfCluster(boolean isCluster) { this.isCluster = isCluster; }

    public IApplication getApplication() {
        return application;
    }

    /**
     * Returns null once publish or play has handed the socket off.
     */
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }

    public boolean isClosed() {
        return isClosed;
    }
}
