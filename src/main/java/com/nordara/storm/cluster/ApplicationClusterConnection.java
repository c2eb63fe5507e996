/*
 * Keeps a WebSocket client link from this application to a cluster controller, which opens as soon
 * as the object is built. Incoming text frames are JSON packets routed by their packetID. A
 * serverHandshake packet records the controller's version. An appData packet is answered with an
 * authentication packet. A successful appAuthResultPacket marks the link authorized, sends a first
 * stats packet and, for origin applications, reports every existing stream. Stream and alias
 * propagation packets are turned into calls on ApplicationClusterManager. Stats can only be sent
 * after authorization and while the socket is open.
 */
package com.nordara.storm.cluster;

import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.client.AbstractWebSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.Config;
import com.nordara.storm.configs.app.ClusterConnectionData;
import com.nordara.storm.metric.MetricAnalyser;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationClusterConnection extends AbstractWebSocketClient {

    private Logger logger;
    private ClusterConnectionData connectionData;
    private ApplicationClusterManager appClusterManager;

    private String clusterVersion;
    /**
     * Read from the handshake but not used anywhere else in this class.
     */
    private int clusterProtocolVersion;

    /**
     * Set only by a successful auth result and required by createStatPackage.
     */
    private boolean isAuthorized = false;

    public ApplicationClusterConnection(ClusterConnectionData connectionData, ApplicationClusterManager appClusterManager) {
        super(URI.create((connectionData.isSSL() ? "wss://" : "ws://") + connectionData.getHost() + ":" + connectionData.getPort() + "/cluster?encoding=text"));

        this.connectionData = connectionData;
        this.appClusterManager = appClusterManager;
        this.logger = LogManager.getLogger(ApplicationClusterConnection.class);

        try {
            SSLContext sslContext = null;
            // Null arguments to init make the TLS context use the platform's default key managers,
            // trust managers and randomness. The factory is installed only for SSL links.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            SSLSocketFactory factory = sslContext.getSocketFactory();
            if (connectionData.isSSL()) {
                setSocketFactory(factory);
            }
            // The connection starts inside the constructor. Any failure here is only logged, so
            // the caller still gets an unconnected object.
            this.connect();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public void onOpen(IServerHandshake handshakedata) {
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            // A packet without packetID throws a JSONException that is caught below. Unknown
            // packet ids are ignored.
            switch (jsonObject.get("packetID").toString()) {
                case "serverHandshake":
                    try {
                        JSONObject packetData = (JSONObject) jsonObject.get("data");
                        clusterVersion = (String) packetData.get("version");
                        // The cast works only when the parsed value is an Integer. Any other type
                        // raises an exception, which is logged as a malformed handshake.
                        clusterProtocolVersion = (int) packetData.get("protocolVer");
                        logger.info("Connected successfully to Mother Controller :: version :" + clusterVersion);
                    } catch (Exception e) {
                        logger.error("Malformed packet: \"serverHandshake\" " + e.getMessage());
                    }
                    break;
                case "appData":
                    try {
                        // The reply combines the shared secret, this server's identity from
                        // Config, the application's name and type, and the peer address other
                        // nodes should use. It is sent under packetID appAuthPacket.
                        JSONObject authData = new JSONObject();
                        authData.put("secret", connectionData.getSecret());
                        authData.put("serverName", Config.getIdentitySettings().getServerName());
                        authData.put("groupName", Config.getIdentitySettings().getGroupName());
                        authData.put("applicationName", appClusterManager.getApplication().getName());
                        authData.put("applicationType", appClusterManager.getApplication().getApplicationType().toString());
                        authData.put("peerHost", appClusterManager.clusterSettings().getPeerHost());
                        authData.put("peerPort", appClusterManager.clusterSettings().getPeerPort());
                        authData.put("peerIsSSL", appClusterManager.clusterSettings().getIfPeerSSL());

                        JSONObject authPacket = new JSONObject();
                        authPacket.put("packetID", "appAuthPacket");
                        authPacket.put("data", authData);
                        send(authPacket.toString());
                    } catch (Exception e) {
                        logger.error("Malformed packet: \"appData\" " + e.getMessage());
                    }
                    break;
                case "appAuthResultPacket":
                    try {
                        JSONObject packetData = (JSONObject) jsonObject.get("data");
                        // Only the exact status "success" authorizes. Any other value is logged
                        // together with the controller's reason.
                        if (packetData.get("status").equals("success")) {
                            // The flag must be set before createStatPackage, which sends nothing
                            // unless the link is authorized.
                            isAuthorized = true;
                            logger.info("Authentication with: \"" + connectionData.getHost() + ":" + connectionData.getPort() + "\" was successful");
                            createStatPackage();
                            compileExistingStreams();
                        } else {
                            logger.error("Authentication with: \"" + connectionData.getHost() + ":" + connectionData.getPort() + "\" failed, reason: " + packetData.get("reason"));
                        }
                    } catch (Exception e) {
                        logger.error("Malformed packet: \"appAuthResultPacket\" " + e.getMessage());
                    }
                    break;
                case "streamPropagatePacket":
                    try {
                        JSONObject packetData = (JSONObject) jsonObject.get("data");

                        // Builds a two-level tree: the stream with its origin server, plus its
                        // sub-streams, which carry only key, bitrate and state. If any field is
                        // missing, an exception is thrown and the whole packet is dropped before
                        // the manager sees it.
                        StreamInfoBlock streamInfoBlock = new StreamInfoBlock();
                        streamInfoBlock.setStreamKey(packetData.getString("streamKey"));
                        streamInfoBlock.setBitrate(packetData.getInt("bitrate"));
                        streamInfoBlock.setState(packetData.getString("state"));

                        JSONObject serverData = packetData.getJSONObject("serverData");
                        OriginServer originServer = new OriginServer();
                        originServer.setHostname(serverData.getString("host"));
                        originServer.setPort(serverData.getInt("port"));
                        originServer.setApplicationName(serverData.getString("application"));
                        streamInfoBlock.setOriginServer(originServer);

                        JSONArray subStreamArray = packetData.getJSONArray("subStreams");
                        StreamInfoBlock[] subStreams = new StreamInfoBlock[subStreamArray.length()];

                        for (int i = 0; i < subStreamArray.length(); i++) {
                            JSONObject subStreamJson = subStreamArray.getJSONObject(i);

                            StreamInfoBlock subStream = new StreamInfoBlock();
                            subStream.setStreamKey(subStreamJson.getString("streamKey"));
                            subStream.setBitrate(subStreamJson.getInt("bitrate"));
                            subStream.setState(subStreamJson.getString("state"));

                            subStreams[i] = subStream;
                        }
                        streamInfoBlock.setSubStreams(subStreams);
                        // Passes this connection so the manager knows which controller sent the
                        // update.
                        appClusterManager.updateStreamInfo(this, streamInfoBlock);

                    } catch (Exception e) {
                        logger.error("Malformed packet: \"streamPropagatePacket\" " + e.getMessage());
                    }
                    break;
                case "aliasCreatePropagatePacket":
                    try {
                        JSONObject packetData = (JSONObject) jsonObject.get("data");
                        String aliasKey = packetData.getString("aliasKey");
                        String streamKey = packetData.getString("streamKey");
                        // Alias creation and deletion are handed straight to the manager, and the
                        // manager's outcome is not checked here.
                        appClusterManager.createStreamKeyAlias(aliasKey, streamKey);
                    } catch (Exception e) {
                        logger.error("Malformed packet: \"aliasCreatePropagatePacket\" " + e.getMessage());
                    }
                    break;
                case "aliasDeletePropagatePacket":
                    try {
                        JSONObject packetData = (JSONObject) jsonObject.get("data");
                        String aliasKey = packetData.getString("aliasKey");
                        System.out.println("x aliasDeletePropagatePacket " + aliasKey);
                        appClusterManager.deleteStreamKeyAlias(aliasKey);
                    } catch (Exception e) {
                        logger.error("Malformed packet: \"aliasDeletePropagatePacket\" " + e.getMessage());
                    }
                    break;
            }

        } catch (JSONException e) {
            logger.error("JSON parser error: " + e);
        } catch (Exception e) {
            logger.error("Package parse error: " + e);
        }
    }


    /**
     * Runs only for ORIGIN applications. It pushes each current pipeline through the manager so a
     * newly authorized controller learns about streams that existed before the link came up.
     */
    private void compileExistingStreams() {
        IApplication application = appClusterManager.getApplication();
        if (application.getApplicationType().equals(ApplicationType.ORIGIN)) {

            // Go through the stream list and report to the cluster
            ArrayList<IStreamPipeline> streamList = application.getVideoStreamList();
            for (int i = 0; i < streamList.size(); i++) {
                appClusterManager.reportStreamUpdate(streamList.get(i));
            }
        }
    }


    @Override
    public void onMessage(ByteBuffer blob) {
    }


    public void createStatPackage() {
        // Sends nothing while the socket is closing or closed, or before authorization. A call
        // made too early is not queued.
        if (!this.isClosed() && !this.isClosing() && isAuthorized) {

            // The payload mixes averaged metrics from MetricAnalyser for CPU and used memory with
            // the JVM's current total memory and the application's bandwidth totals.
            long memoryAverage = MetricAnalyser.getAverageMemoryLoad();
            double cpuAverage = MetricAnalyser.getAverageCPULoad();

            JSONObject authData = new JSONObject();
            authData.put("cpuLoad", cpuAverage);
            authData.put("totalMemory", Runtime.getRuntime().totalMemory());
            authData.put("usedMemory", memoryAverage);
            authData.put("outgoingBandwidth", appClusterManager.getApplication().getTotalOutgoingBandwidth());
            authData.put("incomingBandwidth", appClusterManager.getApplication().getTotalIncomingBandwidth());


            JSONObject authPacket = new JSONObject();
            authPacket.put("packetID", "statPacket");
            authPacket.put("data", authData);
            send(authPacket.toString());
        }
    }

    public void sendMessage(String message) {

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The log line includes the socket address that getConnection() reports, so the closed
        // controller can be identified.
        logger.info("Cluster connection closed | code: " + code + " | reason: " + reason + " | remote:" + remote + " | " + this.getConnection().getTrueSocketAddress());
    }

    @Override
    public void onError(Exception ex) {
        logger.warn("Cluster Connection Failed: " + ex.getMessage());
    }

    @Override
    public String getTrueSocketAddress() {
        return null;
    }

    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler) {

    }

    @Override
    public void dispatchEvent(SocketEventType event) {

    }

    @Override
    public ISocketListener getSocketListener() {
        return null;
    }

    @Override
    public ISocketApplication getSocketApplication() {
        return null;
    }

    @Override
    public boolean hasSocketApplication() {
        return false;
    }

    @Override
    public void setSocketApplication(ISocketApplication socketApplication) {

    }

    @Override
    public void attachSocketWrapper(ISocketWrapper socketWrapper) {

    }

    @Override
    public void acceptConnection() {

    }

    @Override
    public ISocketWrapper getSocketWrapper() {
        return null;
    }

    @Override
    public void write(ByteBuffer buf) {

    }
}
