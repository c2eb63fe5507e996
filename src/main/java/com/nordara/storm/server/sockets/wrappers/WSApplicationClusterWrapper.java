/*
 * Serves one websocket connection from another server in a cluster. On attach it queues a
 * handshake packet and an application hello packet. It then parses incoming JSON text frames and
 * acts on each one according to its packetID. An auth packet is checked against an address
 * whitelist and a shared secret; if it passes, the peer's identity is recorded, the connection is
 * marked authorized and it is registered with ClusterController. Stat and stream-update packets
 * are applied only after that point. Outgoing data goes into a WSWriterBuffer, and wakeWriter
 * submits a GeneralHarnessWriter to the sender pool. Close or error unregisters the connection and
 * calls delete.
 */
package com.nordara.storm.server.sockets.wrappers;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.storm.Config;
import com.nordara.storm.cluster.IOriginServer;
import com.nordara.storm.cluster.StreamInfoBlock;
import com.nordara.storm.controller.ClusterController;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.IWrapperHarness;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.StormPackets;
import com.nordara.storm.server.threads.GeneralHarnessWriter;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.streaming.pipeline.buffer.WSWriterBuffer;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays three roles at once: it receives socket callbacks, it acts as the harness that owns the
 * outgoing queue and socket for its writer task, and it describes the connected peer to cluster
 * code as an IOriginServer.
 */
public class WSApplicationClusterWrapper implements ISocketWrapper, IWrapperHarness, IOriginServer {

    /**
     * The counter is shared by all instances, and incrementAndGet makes the first wrapper's id 1,
     * with each later one higher.
     */
    private static AtomicInteger lastID = new AtomicInteger(0);
    private int id;

    private URLAddress urlAddress;

    private ISocketConnection socketConnection;

    private WSWriterBuffer writerBuffer;

    private GeneralHarnessWriter writer;

    /**
     * Incremented for every websocket-protocol frame before its opcode is looked at, so non-text
     * frames are counted too.
     */
    private int dataPacketCount = 0;

    //Helper flags
    volatile boolean isClosed = false;
    /**
     * isRemoving is set at the start of delete, while isRemoved and isClosed are set at its end;
     * volatile makes these writes visible to other threads without locking.
     */
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;

    /**
     * Gates the stat and stream-update packets. It is set only after both the address check and
     * the secret check pass, and nothing in this class sets it back to false.
     */
    private boolean isAuthorized = false;

    private ApplicationType applicationType;
    private String applicationName;

    /**
     * startTime is fixed at construction; lastPacketTime stays 0 until the first websocket frame
     * arrives.
     */
    private long startTime = 0;
    private long lastPacketTime = 0;

    private String serverName;
    private String serverGroupName;

    /**
     * Optional peer address details, filled from the auth packet or the setters below; until then
     * host is null, port 0 and SSL false.
     */
    private String peerHost;
    private int peerPort;
    private boolean peerIsSSL;


    private ApplicationType type;

    /**
     * The last figures the peer reported, overwritten by each statPacket and 0 until the first
     * one.
     */
    private double cpuLoad = 0;
    private long totalMemory = 0;
    private long usedMemory = 0;
    private long outgoingBandwidth = 0;
    private long incomingBandwidth = 0;


    private Object synchObject = new Object();

    private Logger logger;

    /**
     * Serializes wakeWriter so that its isRunning check and setRunning call cannot interleave
     * between threads.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * The buffer and writer both exist before any connection is attached; socketConnection stays
     * null until onWrapperAttach runs.
     */
    public WSApplicationClusterWrapper(URLAddress urlAddress) {
        this.id = WSApplicationClusterWrapper.lastID.incrementAndGet();

        this.writerBuffer = new WSWriterBuffer(this);

        this.logger = LogManager.getLogger(WSApplicationClusterWrapper.class);

        this.urlAddress = urlAddress;

        this.startTime = System.currentTimeMillis();

        this.writer = new GeneralHarnessWriter(this);
    }

    /**
     * The connection is stored first because every later path, including the auth handling, reads
     * its address from it. The handshake is queued before the application hello, and a single wake
     * covers both.
     */
    @Override
    public void onWrapperAttach(ISocketConnection conn) {

        this.socketConnection = conn;

        this.logger.info("New Wrapper Created for client: " + conn.getTrueSocketAddress());

        ////Notify the connecting party
        //Server Hello packet
        JSONObject serverData = new JSONObject();
        serverData.put("name", Config.getIdentitySettings().getServerName());
        serverData.put("group", Config.getIdentitySettings().getGroupName());
        serverData.put("version", "2.4");
        serverData.put("branch", "Showup");
        serverData.put("protocolVer", 1);
        // Reports the result of the licence check at the moment of attach, as the string valid or
        // invalid.
        serverData.put("license", (LicenseManager.isLicenseValid() ? "valid" : "invalid"));
        // The local clock in milliseconds since the epoch, taken at attach time.
        serverData.put("serverTime", System.currentTimeMillis());

        JSONObject initialPackage = new JSONObject();
        initialPackage.put("packetID", StormPackets.SERVER_HANDSHAKE_PACKET);
        initialPackage.put("data", serverData);

        //Application Hello Packet
        JSONObject applicationData = new JSONObject();
        applicationData.put("name", "ClusterManager");

        JSONObject applicationPackage = new JSONObject();
        applicationPackage.put("packetID", StormPackets.APPLICATION_DATA);
        applicationPackage.put("data", applicationData);

        writerBuffer.add(initialPackage);
        writerBuffer.add(applicationPackage);
        this.wakeWriter();
    }

    /**
     * Only websocket frames are handled; frames of any other protocol are ignored without a log
     * entry. Within websocket frames only the TEXT opcode is parsed.
     */
    @Override
    public void onSocketMessage(IFramedata frame) {
        if (frame.getDataProtocol().equals(DataProtocol.WEBSOCKETS)) {
            this.dataPacketCount++;
            this.lastPacketTime = System.currentTimeMillis();

            IWebSocketFrame webSocketFrame = (IWebSocketFrame) frame;
            switch (webSocketFrame.getOpcode()) {
                case TEXT: {
                    // The payload is decoded as UTF-8. If the text is not a JSON object, the
                    // JSONObject constructor throws, and that happens outside any try here, so the
                    // exception leaves this method.
                    String message = StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString();
                    JSONObject jsonObject = new JSONObject(message);

                    ////Storm Application Packets
                    if (jsonObject.opt("packetID") != null) {
                        // The cast requires a string. A numeric packetID throws ClassCastException
                        // here, also outside the per-packet try blocks.
                        switch ((String) jsonObject.get("packetID")) {
                            // All of the auth handling is inside one try. A missing or mistyped
                            // field, such as no "secret" key, throws into the catch, which logs it
                            // and sends no reply, so the connection stays unauthorized.
                            case "appAuthPacket": { //Client has Sent Authorization secret
                                try {
                                    JSONObject packetData = (JSONObject) jsonObject.get("data");
                                    String secret = (String) packetData.get("secret");

                                    //Check IP Whitelist
                                    boolean isIPAllowed = false;
                                    // Whitelist entries are compared by exact string equality with
                                    // getTrueSocketAddress, so they must use exactly the format
                                    // that call returns.
                                    String connectionIP = this.socketConnection.getTrueSocketAddress();
                                    String[] allowedIPs = Config.getClusterSettings().getIpWhiteList();
                                    // A null or empty whitelist lets any address through, and the
                                    // secret alone decides.
                                    if (allowedIPs != null && allowedIPs.length > 0) {
                                        for (int i = 0; i < allowedIPs.length; i++) {
                                            if (connectionIP.equals(allowedIPs[i])) {
                                                isIPAllowed = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        isIPAllowed = true; //Bypass IP whitelist - server is set to accept every ip to auth with password
                                    }

                                    //If authorized proceed
                                    if (isIPAllowed) {
                                        // Only an exact, case-sensitive match with the configured
                                        // cluster secret authorizes the peer.
                                        if (secret.equals(Config.getClusterSettings().getSecret())) {
                                            //SUCCESS
                                            this.serverName = (String) packetData.get("serverName");
                                            this.serverGroupName = (String) packetData.get("groupName");
                                            this.applicationName = (String) packetData.get("applicationName");

                                            //Application Type conversion
                                            String applicationTypeString = (String) packetData.get("applicationType");
                                            // Lower-casing makes the match case-insensitive, so
                                            // "Cloud_Edge" becomes CLOUD_EDGE, while "relay" falls
                                            // through to EDGE. A missing applicationType key
                                            // throws at the get above, before this switch is
                                            // reached.
                                            switch (applicationTypeString.toLowerCase()) {
                                                case "edge" : {
                                                    this.applicationType = ApplicationType.EDGE;
                                                    break;
                                                }

                                                case "origin" : {
                                                    this.applicationType = ApplicationType.ORIGIN;
                                                    break;
                                                }

                                                case "cloud_origin" : {
                                                    this.applicationType = ApplicationType.CLOUD_ORIGIN;
                                                    break;
                                                }

                                                case "cloud_edge" : {
                                                    this.applicationType = ApplicationType.CLOUD_EDGE;
                                                    break;
                                                }

                                                default: {
                                                    this.applicationType = ApplicationType.EDGE; //Unknown types fall back to edge
                                                    break;
                                                }
                                            }


                                            //////////////////////// Optional Parameters ////////////////////////
                                            //Peer Host
                                            if(packetData.opt("peerHost") != null) {
                                                this.peerHost = (String) packetData.get("peerHost");
                                            }

                                            //Peer Port
                                            if(packetData.opt("peerPort") != null) {
                                                // getInt also accepts a numeric string, so "8080"
                                                // becomes 8080. A non-numeric value throws into the
                                                // catch before isAuthorized is set.
                                                this.peerPort = packetData.getInt("peerPort");
                                            }

                                            //Peer SSL Information
                                            if(packetData.opt("peerIsSSL") != null) {
                                                this.peerIsSSL = packetData.getBoolean("peerIsSSL");
                                            }
                                            //////////////////////////////////////////////////////////////////////

                                            //Set connection as authorized and validated
                                            this.isAuthorized = true;

                                            //Logging
                                            this.logger.info("Authorization for: \"" + this.socketConnection.getTrueSocketAddress() + "\" was successful");

                                            //Reply to client with success
                                            JSONObject authResultData = new JSONObject();
                                            authResultData.put("status", "success");

                                            JSONObject authPacket = new JSONObject();
                                            authPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                            authPacket.put("data", authResultData);

                                            // The success reply is queued before the connection is
                                            // registered with ClusterController.
                                            this.writerBuffer.add(authPacket);
                                            this.wakeWriter();

                                            ClusterController.addConnection(this);
                                        } else {
                                            //FAILED
                                            //Logging
                                            this.logger.error("Authorization for: \"" + this.socketConnection.getTrueSocketAddress() + "\" failed - incorrect secret!");

                                            //Reply to client with failed and reason
                                            JSONObject authResultData = new JSONObject();
                                            authResultData.put("status", "failed");
                                            authResultData.put("reason", "Incorrect secret was provided");

                                            JSONObject authPacket = new JSONObject();
                                            authPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                            authPacket.put("data", authResultData);

                                            this.writerBuffer.add(authPacket);
                                            this.wakeWriter();
                                        }
                                    } else {
                                        //IP NOT ALLOWED
                                        //Logging
                                        this.logger.error("Authorization for: \"" + this.socketConnection.getTrueSocketAddress() + "\" failed - ip not allowed!");

                                        //Reply to client with failed and reason
                                        JSONObject authResultData = new JSONObject();
                                        authResultData.put("status", "failed");
                                        authResultData.put("reason", "IP not allowed");

                                        JSONObject authPacket = new JSONObject();
                                        authPacket.put("packetID", StormPackets.AUTH_RESULT_PACKET);
                                        authPacket.put("data", authResultData);

                                        this.writerBuffer.add(authPacket);
                                        this.wakeWriter();
                                    }
                                } catch (Exception e) {
                                    this.logger.error("Exception: " + e.getMessage());
                                    e.printStackTrace();
                                }

                                break;
                            }

                            // Ignored without a reply while unauthorized. The fields are assigned
                            // in order: if usedMemory is missing, cpuLoad and totalMemory are
                            // already updated while the remaining three keep their old values.
                            case "statPacket": { //Client sends server stats
                                //Is Authorized?
                                if(this.isAuthorized) {
                                    try {
                                        JSONObject packetData = (JSONObject) jsonObject.get("data");
                                        this.cpuLoad = packetData.getDouble("cpuLoad");
                                        this.totalMemory = packetData.getLong("totalMemory");
                                        this.usedMemory = packetData.getLong("usedMemory");
                                        this.outgoingBandwidth = packetData.getLong("outgoingBandwidth");
                                        this.incomingBandwidth = packetData.getLong("incomingBandwidth");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        this.logger.error("Exception: " + e.getMessage());
                                    }
                                }
                                break;
                            }

                            // Builds one main StreamInfoBlock with one child block per
                            // subStreamList entry, and gives each block this wrapper as its
                            // origin. For example, streamKey "a" with two sub-streams yields a
                            // main block holding a two-element array. Any malformed entry throws
                            // before addStreamInfoBlock, so nothing from that packet is published.
                            case "streamUpdatePacket" : { //Client Sends an update about its streams
                                if(this.isAuthorized) {
                                    try {
                                        int i = 0;
                                        JSONObject packetData = (JSONObject) jsonObject.get("data");

                                        //SubStreams
                                        Vector<StreamInfoBlock> subStreamBlock = new Vector<>();
                                        JSONArray subStreamList = (JSONArray) packetData.get("subStreamList");
                                        // A missing subStreamList throws at the get above, and a
                                        // non-array value fails the cast; both land in the catch.
                                        for(i = 0; i < subStreamList.length(); i++) {
                                            JSONObject subStreamObject = subStreamList.getJSONObject(i);
                                            StreamInfoBlock subStream = new StreamInfoBlock();
                                            subStream.setStreamKey(subStreamObject.getString("streamKey"));
                                            subStream.setState(subStreamObject.getString("state"));

                                            subStream.setBitrate(subStreamObject.getLong("bitrate"));

                                            subStream.setOriginServer(this);

                                            subStreamBlock.add(subStream);
                                        }

                                        //Vector to Array
                                        StreamInfoBlock[] subStreamArray = new StreamInfoBlock[subStreamBlock.size()];
                                        for(i = 0; i < subStreamBlock.size(); i++) {
                                            subStreamArray[i] = subStreamBlock.get(i);
                                        }

                                        StreamInfoBlock mainStreamBlock = new StreamInfoBlock();
                                        mainStreamBlock.setStreamKey(packetData.getString("streamKey"));
                                        mainStreamBlock.setState(packetData.getString("state"));

                                        mainStreamBlock.setBitrate(packetData.getLong("bitrate"));

                                        //Set Sub Stream Array
                                        mainStreamBlock.setSubStreams(subStreamArray);

                                        //Set this as the origin server
                                        mainStreamBlock.setOriginServer(this);

                                        // Published only once the main block and all of its
                                        // sub-streams have been fully parsed.
                                        ClusterController.addStreamInfoBlock(mainStreamBlock);
                                    } catch (Exception e) {
                                        this.logger.error("Exception: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }

                            case "latencyReportPacket" : { //Client Reports a Latency
                                if(LicenseManager.isLicenseValid()) {
                                    if(this.isAuthorized) {
                                        try {
                                            JSONObject object = (JSONObject) jsonObject.get("data");
                                        } catch (Exception e) {
                                            this.logger.info("Error request denied for: " + this.socketConnection.getTrueSocketAddress() + " - malformed packet: " + e.getMessage());
                                            return;
                                        }
                                    }
                                }
                                break;
                            }

                            //Unknown packets
                            default: {
                                // Unknown packet IDs are logged and get no reply.
                                this.logger.warn("Unknown packetID:  \"" + jsonObject.get("packetID") + "\"");
                                break;
                            }
                        }
                    } else {
                        // Valid JSON without a packetID key is logged in full and otherwise
                        // dropped.
                        this.logger.warn("Unknown packet: \"" + message + "\"");
                    }

                    break;
                }
                // Every opcode other than TEXT that reaches this switch, binary included, is
                // logged and dropped.
                default: {
                    this.logger.warn("Illegal WebSocket Opcode: \"" + webSocketFrame.getOpcode() + "\" for:" + this.socketConnection.getTrueSocketAddress());
                    break;
                }
            }
        }
    }

    /**
     * Starts the shared writer task at most once at a time. Every call takes the lock, so none is
     * skipped while another thread is just starting the writer. Once delete() has cleared the
     * writer, this does nothing.
     */
    public void wakeWriter() {
        // Reading the field once into a local keeps one writer reference for the whole call, even
        // if delete clears the field on another thread in the meantime.
        GeneralHarnessWriter writer = this.writer;
        if(writer == null) return;

        this.lock.lock();
        try {
            //Is it running?
            if(writer.isRunning()) return;

            // The writer is marked running before it is submitted, so a caller that gets the lock
            // next sees it as running and does not submit a duplicate.
            writer.setRunning();
            ThreadPoolManager.getSenderThreads().execute(writer);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Queues a ready-made string message as-is, with no packet envelope added, then wakes the
     * writer exactly as JSON packets do.
     */
    public void forwardPacket(String message) {
        this.writerBuffer.add(message);
        this.wakeWriter();
    }

    /**
     * The connection is unregistered from ClusterController before delete stops the writer and
     * closes the socket.
     */
    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        //Log the drop of the connection
        this.logger.info("Mother Wrapper closing for client: " + this.socketConnection.getTrueSocketAddress());

        //Remove from authorized list in ClusterController
        ClusterController.removeConnection(this);

        this.delete();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {
    }

    /**
     * Handled the same way as a close: the error message is logged, the connection is
     * unregistered, and delete is called.
     */
    @Override
    public void onSocketError(Exception e) {
        //Log the error
        this.logger.info("Mother Wrapper closing for client: " + this.socketConnection.getTrueSocketAddress() + " due to an error: " + e.getMessage());

        //Remove from authorized list in ClusterController
        ClusterController.removeConnection(this);

        this.delete();
    }

    /**
     * Hands the next item from writerBuffer to the caller; whatever pool returns is passed
     * straight through.
     */
    @Override
    public ByteBuffer getPacketFromQueue() {
        return this.writerBuffer.pool();
    }

    /**
     * Writes straight to the socket, so onWrapperAttach must have run before this is called.
     */
    @Override
    public void sendPacket(ByteBuffer buffer) {
        this.socketConnection.write(buffer);
    }

    public int getID() {
        return this.id;
    }

    public int getDataPacketCount() {
        return this.dataPacketCount;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return this.socketConnection;
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getLastPacketTime() {
        return this.lastPacketTime;
    }

    /**
     * Null until a successful auth packet or setServerName provides it.
     */
    @Override
    public String getServerName() {
        return this.serverName;
    }


    public String getServerGroupName() {
        return this.serverGroupName;
    }

    @Override
    public String getApplicationName() { return this.applicationName; }

    @Override
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public void setHostname(String hostname) {
        this.peerHost = hostname;
    }

    @Override
    public void setPort(int port) {
        this.peerPort = port;
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Priority is not stored: setPriority ignores its argument, and getPriority always returns 0.
     */
    @Override
    public void setPriority(int priority) {

    }

    /**
     * Null until a successful auth packet has been parsed; unknown type strings map to EDGE.
     */
    public ApplicationType getApplicationType() {
        return this.applicationType;
    }

    @Override
    public String getHostname() { return this.peerHost; }
    @Override
    public int getPort() { return this.peerPort; }
    public boolean getIfPeerSSL() { return this.peerIsSSL; }

    public double getCpuLoad() { return this.cpuLoad; }
    public long getIncomingBandwidth() { return this.incomingBandwidth; }
    public long getOutgoingBandwidth() { return this.outgoingBandwidth; }
    public long getTotalMemory() { return this.totalMemory; }
    public long getUsedMemory() { return this.usedMemory; }
    public boolean getIfAuthorized() { return this.isAuthorized; }

    @Override
    public int getPriority() {
        return 0;
    }

    //Must be run in order to free up resources
    public void delete() {
        this.isRemoving = true;

        //Notify internal writer that we are ready with it
        if(this.writer != null) {
            this.writer.shutdown();
            this.writer = null;
        }

        //Close the Connection
        try {
            if(this.socketConnection != null) this.socketConnection.close();
        } catch (Exception e) {}

        this.isClosed = true;
        this.isRemoved = true;
    }

}
