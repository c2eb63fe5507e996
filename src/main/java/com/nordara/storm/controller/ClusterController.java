/*
 * Keeps the cluster's shared registry in static fields set up by initialize: connected peer
 * wrappers, announced streams keyed by stream key, and aliases mapping an alias key to a stream
 * key. Stream and alias changes are sent as JSON packets to each peer that is open, authorized and
 * of the EDGE application type. When a peer is removed, the streams it originated are marked
 * CLOSED, broadcast and dropped. The "/cluster" route accepts WebSocket peers when clustering is
 * enabled, and "/cluster/upload/:applicationName/:streamKey" attaches a player wrapper for a named
 * application.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.cluster.StreamInfoBlock;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.sockets.wrappers.WSApplicationClusterWrapper;
import com.nordara.storm.server.sockets.wrappers.WSPlayerWrapper;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterController extends AbstractController implements ITrafficController {

    private static Logger logger;
    /**
     * Volatile so other threads see the value written by initialize; initialize is the only place
     * in this class that writes it.
     */
    private static volatile boolean isReady = false;
    /**
     * Copy-on-write list: each add or remove copies the backing array, and its iterators walk a
     * snapshot, so the broadcast loops below never see a change while they run.
     */
    private static CopyOnWriteArrayList<WSApplicationClusterWrapper> connectedPeersList;
    /**
     * Keyed by stream key; addStreamInfoBlock stores only blocks whose reported state is neither
     * CLOSING nor CLOSED.
     */
    private static ConcurrentHashMap<String, StreamInfoBlock> streamMap;
    /**
     * Maps alias key to stream key; creating an alias with an existing key replaces its old
     * target.
     */
    private static ConcurrentHashMap<String, String> aliasMap;
    private static String secret;

    public static void initialize(SmartRouter router) {
        logger = LogManager.getLogger(ClusterController.class);

        isReady = true;
        connectedPeersList = new CopyOnWriteArrayList<WSApplicationClusterWrapper>();
        streamMap = new ConcurrentHashMap<String, StreamInfoBlock>();
        aliasMap = new ConcurrentHashMap<String, String>();
        // The secret is read once into this field, and compareToSecret checks against this copy.
        secret = Config.getClusterSettings().getSecret();

        logger.info("ClusterController is now ready and waiting for connections!");

        try {
            router.addRoute(new URLScheme("/cluster", ClusterController.class, "motherAction"));
            router.addRoute(new URLScheme("/cluster/upload/:applicationName/:streamKey", ClusterController.class, "connectionAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CopyOnWriteArrayList.add always returns true, and the same wrapper can be added more than
     * once.
     */
    public static boolean addConnection(WSApplicationClusterWrapper wrapper) {
        return connectedPeersList.add(wrapper);
    }

    /**
     * Closes the streams in the map that this wrapper reported as their origin. Each is set to
     * CLOSED before propagate so edges receive the closed state, and then it is removed. The
     * wrapper itself is removed last.
     */
    public static boolean removeConnection(WSApplicationClusterWrapper wrapper) {
        // Copies the values into a list first, so entries can be removed from streamMap during the
        // loop.
        List<StreamInfoBlock> keyList = new ArrayList<>(getStreamMap().values());

        for (int i = 0; i < keyList.size(); i++) {
            StreamInfoBlock streamInfoBlock = keyList.get(i);
            // Identity comparison: only blocks whose origin is this exact wrapper object match.
            if (streamInfoBlock.getOriginServer() == wrapper) {
                streamInfoBlock.setState(PipelineState.CLOSED);
                propagate(streamInfoBlock);
                // The map key is the block's stream key, the same key used by addStreamInfoBlock.
                streamMap.remove(streamInfoBlock.getStreamKey());
            }
        }
        // Returns false if the wrapper was not in the list; its streams have already been closed
        // and removed by then.
        return connectedPeersList.remove(wrapper);
    }

    /**
     * Builds and sends one packet per qualifying peer, shaped
     * {"packetID":"streamPropagatePacket","data":{"streamKey","bitrate","state","serverData":{"host","port","application"},"subStreams":[{"streamKey","bitrate","state"},...]}}.
     * The serverData values come from the block's origin wrapper.
     */
    public static void propagate(StreamInfoBlock streamInfoBlock) {
        //send to every joined peer (only EDGE)
        Iterator<WSApplicationClusterWrapper> copyConnectionList = connectedPeersList.iterator();
        while (copyConnectionList.hasNext()) {
            WSApplicationClusterWrapper connection = copyConnectionList.next();
            // Peers that are closed, not authorized or not of type EDGE get nothing.
            if (!connection.isClosed() && connection.getIfAuthorized() && connection.getApplicationType().equals(ApplicationType.EDGE)) {
                //Constructing a packet
                JSONObject serverData = new JSONObject();
                serverData.put("host", streamInfoBlock.getOriginServer().getHostname());
                serverData.put("port", streamInfoBlock.getOriginServer().getPort());
                serverData.put("application", streamInfoBlock.getOriginServer().getApplicationName());
                
                JSONArray subStreamArray = new JSONArray();
                // A null sub-stream array is sent as an empty JSON array, so the field is always
                // present.
                if (streamInfoBlock.getSubStreams() != null){
                    for(int i = 0;i < streamInfoBlock.getSubStreams().length;i++) {
                        JSONObject subStream = new JSONObject();
                        subStream.put("streamKey", streamInfoBlock.getSubStreams()[i].getStreamKey());
                        subStream.put("bitrate", streamInfoBlock.getSubStreams()[i].getBitrate());
                        subStream.put("state", streamInfoBlock.getSubStreams()[i].getState());
                        subStreamArray.put(subStream);
                    }
                    
                }

                JSONObject streamData = new JSONObject();
                streamData.put("streamKey", streamInfoBlock.getStreamKey());
                streamData.put("bitrate", streamInfoBlock.getBitrate());
                streamData.put("state", streamInfoBlock.getState());
                streamData.put("serverData", serverData);
                streamData.put("subStreams", subStreamArray);

                JSONObject streamPacket = new JSONObject();
                streamPacket.put("data", streamData);
                streamPacket.put("packetID", "streamPropagatePacket");

                String message = streamPacket.toString();

                connection.forwardPacket(message);
            }
        }
    }

    /**
     * A CLOSING or CLOSED state removes the entry, and any other state inserts or replaces the
     * entry under that key. The block is propagated in both cases, so edges also learn of closing
     * streams. Exceptions are printed, and the method returns true even then.
     */
    public static boolean addStreamInfoBlock(StreamInfoBlock streamInfoBlock) {
        boolean result = true;
        try {
            if (streamInfoBlock.getState().equals(PipelineState.CLOSING) || streamInfoBlock.getState().equals(PipelineState.CLOSED)){
                streamMap.remove(streamInfoBlock.getStreamKey());
            }else{
                streamMap.put(streamInfoBlock.getStreamKey(), streamInfoBlock);
            }
            propagate(streamInfoBlock);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Succeeds only when streamKey is a current key of streamMap. The alias key is not checked
     * against existing aliases, so an existing alias is overwritten. Edges receive
     * {"packetID":"aliasCreatePropagatePacket","data":{"streamKey","aliasKey"}}, and the method
     * returns true afterwards.
     */
    public static boolean createAlias(String aliasKey, String streamKey) {
        boolean result = false;
        //check if stream exists
        if (streamMap.get(streamKey) != null) {

            logger.info("Creating alias: \"" + aliasKey + "\" for: \"" + streamKey + "\"");
            //create alias
            aliasMap.put(aliasKey, streamKey);
            //SEND ALIAS TO EVERYONE (ONLY EDGES)
            Iterator<WSApplicationClusterWrapper> copyConnectionList = connectedPeersList.iterator();
            while (copyConnectionList.hasNext()) {
                WSApplicationClusterWrapper connection = copyConnectionList.next();
                if (!connection.isClosed() && connection.getIfAuthorized() && connection.getApplicationType().equals(ApplicationType.EDGE)) {
                    //Constructing a packet
                    
                    JSONObject aliasData = new JSONObject();
                    aliasData.put("streamKey", streamKey);
                    aliasData.put("aliasKey", aliasKey);

                    JSONObject streamPacket = new JSONObject();
                    streamPacket.put("data", aliasData);
                    streamPacket.put("packetID", "aliasCreatePropagatePacket");

                    String message = streamPacket.toString();

                    connection.forwardPacket(message);

                }
            }

            result = true;
        } else {
            logger.warn("Error creating alias: \"" + aliasKey + "\" for: \"" + streamKey + "\" (no such stream!)");
        }
        return result;
    }

    /**
     * Returns whether the alias existed. Edges are notified only when it did.
     */
    public static boolean deleteAlias(String aliasKey) {
        boolean result = false;
        // Only an alias that exists is removed and broadcast; an unknown key is logged and returns
        // false.
        if (aliasMap.get(aliasKey) != null) {
            aliasMap.remove(aliasKey);
            logger.info("Deleting alias: \"" + aliasKey + "\"");

            //SEND ALIAS TO EVERYONE (ONLY EDGES)
            Iterator<WSApplicationClusterWrapper> copyConnectionList = connectedPeersList.iterator();
            while (copyConnectionList.hasNext()) {
                WSApplicationClusterWrapper connection = copyConnectionList.next();
                if (!connection.isClosed() && connection.getIfAuthorized() && connection.getApplicationType().equals(ApplicationType.EDGE)) {
                    //Constructing a packet
                    
                    JSONObject aliasData = new JSONObject();
                    // Delete packets carry only the alias key.
                    aliasData.put("aliasKey", aliasKey);

                    JSONObject streamPacket = new JSONObject();
                    streamPacket.put("data", aliasData);
                    streamPacket.put("packetID", "aliasDeletePropagatePacket");

                    String message = streamPacket.toString();

                    connection.forwardPacket(message);

                }
            }
            result = true;
        } else {
            logger.info("Error while deleting alias: \"" + aliasKey + "\"");
        }
        return result;
    }

    /**
     * With no secret configured this returns false for every input, including null; otherwise it
     * is an exact, case-sensitive match.
     */
    public static boolean compareToSecret(String providedSecret) {
        return secret != null && secret.equals(providedSecret);
    }

    /**
     * A WebSocket with clustering enabled becomes a cluster peer, and a WebSocket with clustering
     * disabled is closed. HTTP gets a 500 page. Any other protocol is only logged, and the
     * connection is left as it is.
     */
    public static void motherAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            if (Config.getClusterSettings().isEnabled()) {
                socketConnection.acceptConnection();
                // The connection is accepted before the wrapper is attached; the wrapper receives
                // the request address.
                socketConnection.attachSocketWrapper(new WSApplicationClusterWrapper(address));
            } else {
                socketConnection.close();
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {

            String header = CPanelBuilder.buildHeader("Incorrect Request Type");

            String content = "<h1>Incorrect Request Type: 500</h1><hr>";

            String footer = CPanelBuilder.buildFooter();

            ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 500, HTTPContentType.TEXT_HTML);
            send(socketConnection, answer);
        } else {
            logger.info("Unknown protocol requesting: " + address.toString());
        }
    }

    /**
     * The WebSocket is accepted before the application lookup, so an unknown name can be reported
     * as {"packetType":"event","message":"Unknown application: <name>"} before the connection
     * closes.
     */
    public static void connectionAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            //accept connection, then attach a player wrapper if the application exists
            socketConnection.acceptConnection();

            String applicationName = parameters.get("applicationName");
            IApplication application = ApplicationManager.get(applicationName);
            if (application != null) {
                socketConnection.attachSocketWrapper(new WSPlayerWrapper(application, address));
            } else {
                logger.info("User: \"" + socketConnection.getTrueSocketAddress() + "\" tried to connect to non-existing application: \"" + applicationName + "\"");

                JSONObject answer = new JSONObject();
                answer.put("packetType", "event");
                answer.put("message", "Unknown application: " + applicationName);
                // Sent at once, so it is queued ahead of the close frame.
                socketConnection.send(answer.toString());

                socketConnection.close();
            }
        } else {
            // This method neither answers nor closes non-WebSocket requests, HTTP included; it
            // only logs them.
            logger.info("Unknown protocol requesting: " + address.toString());
        }
    }

    /**
     * These getters return the live shared collections, not copies, so changes made by callers act
     * on the registry directly.
     */
    public static CopyOnWriteArrayList<WSApplicationClusterWrapper> getConnectedPeersList() {
        return connectedPeersList;
    }

    /**
     * Returned without type parameters; the entries are stream keys mapped to StreamInfoBlock
     * values.
     */
    public static ConcurrentHashMap getStreamMap() {
        return streamMap;
    }

    public static ConcurrentHashMap<String, String> getAliasMap() {
        return aliasMap;
    }

}
