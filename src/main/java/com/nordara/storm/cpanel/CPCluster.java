/*
 * Serves three control panel pages about the cluster: a summary of open origin and edge
 * applications with a stream total, a table of connected peers with a shutdown form on each row,
 * and a table of known streams with their sub-streams. Each action follows the same path. Only
 * HTTP requests go on to the Authorization header and caller address check against the control
 * panel settings. An authorized request gets a page built as header, navigation menu, body and
 * footer and sent as a 200 text/html response, while a refused one gets an authentication packet.
 * WebSocket requests get a JSON error packet from onWebSocket, and any other protocol has its
 * connection closed. Peer and stream data are read afresh from ClusterController's peer list and
 * stream map on every request.
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.HTMLPayloadParser;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.cluster.StreamInfoBlock;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ClusterController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.sockets.wrappers.WSApplicationClusterWrapper;
import com.nordara.urlrouter.URLAddress;
import com.nordara.utilities.time.TimeFormatter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static handlers and helpers and keeps no state of its own; everything shown comes
 * from ClusterController at the moment of the request.
 */
public class CPCluster extends AbstractController implements ITrafficController {

    /**
     * Builds the summary page, counting only peers that are non-null and not closed, and counting
     * each stream together with its sub-streams.
     */
    public static void motherInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        // The protocol type decides among three outcomes: an HTML page for HTTP, a JSON error for
        // WebSockets, and closing the connection for anything else.
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // Both the Authorization header value and the true socket address are passed, so the
            // settings can refuse by credentials, by address or by both.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: ClusterManager");
                String content = CPanelBuilder.buildNavMenu("cluster");
                content += "<h1>ClusterManager</h1>";
                content += "<hr>";
                content += CPanelBuilder.buildMotherMenu("info");
                content += "<h2>ClusterManager Info</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Origin applications</th>";
                content += "        <th>Edge applications</th>";
                content += "        <th>Stream count</th>";
                content += "    </tr>";
                content += "    <tr>";
                // Peers of any application type other than ORIGIN or EDGE match no switch case and
                // are counted in neither total.
                int edgeAppCount = 0;
                int originAppCount = 0;
                // The peer list is walked once through a stream iterator, and each entry is
                // checked for null and closed state before its type is read.
                Iterator<WSApplicationClusterWrapper> connectionList = ClusterController.getConnectedPeersList().stream().iterator();
                while (connectionList.hasNext()) {
                    WSApplicationClusterWrapper  connection = connectionList.next();
                    if(connection != null && !connection.isClosed()){
                        switch (connection.getApplicationType()){
                            case ORIGIN -> originAppCount++;
                            case EDGE ->edgeAppCount++;
                        }
                    }
                }
                content += "        <th>"+originAppCount+"</th>";
                content += "        <th>"+edgeAppCount+"</th>";
                // Worked example: two stream blocks, one with three sub-streams and one whose
                // sub-stream array is null, give 1 + 3 + 1 = 5.
                int streamCount = 0;
                // The map values are copied into a new list so the index loop reads a fixed set of
                // blocks taken at this moment.
                List<StreamInfoBlock> streamInfoBlockList = new ArrayList<>(ClusterController.getStreamMap().values());
                for (int i = 0; i < streamInfoBlockList.size(); i++) {
                    StreamInfoBlock streamInfoBlock = streamInfoBlockList.get(i);
                    // Null blocks in the copy add nothing to the count.
                    if(streamInfoBlock != null){
                        streamCount++;
                        // A null or empty sub-stream array adds nothing beyond the stream itself.
                        if(streamInfoBlock.getSubStreams() != null && streamInfoBlock.getSubStreams().length > 0){
                            streamCount += streamInfoBlock.getSubStreams().length;
                        }
                    }
                }
                content += "        <th>"+streamCount+"</th>";
                content += "    </tr>";
                content += "</table>";
                content += "<br><hr>";
                String footer = CPanelBuilder.buildFooter();
                // The page is the concatenation header + content + footer, so the footer must come
                // last to close what the header opened.
                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                // The refused address is logged before the authentication packet is sent.
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            // The WebSocket caller receives an error packet instead of a page.
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            // Connections on any other protocol are closed without a reply.
            socketConnection.close();
        }
    }

    /**
     * Lists connected peers. A POST carrying server_id first deletes every peer with that ID, and
     * the table drawn afterwards leaves that ID out.
     */
    public static void appListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: ClusterManager");
                // The value -1 means no deletion was requested; on a GET the filter below drops
                // only peers whose ID is -1.
                int killID = -1;
                String content = CPanelBuilder.buildNavMenu("cluster");
                // Only a POST runs the deletion; the Shutdown forms in each row post back to this
                // same page.
                if(socketConnection.getDraft().getConnectionDataHeaders().getMethod().equals("POST")){
                    // The request body is parsed into a name-to-value map according to the
                    // request's content type.
                    HashMap<String, String> postData = HTMLPayloadParser.parsePayload(socketConnection.getDraft().getConnectionDataHeaders().getContentType(), socketConnection.getDraft().getPayload());
                    // The hidden field's text is turned into an int, so a posted "7" targets the
                    // peer whose getID() is 7.
                    killID = Integer.valueOf(postData.get("server_id"));
                    // The whole list is scanned, so every peer with a matching ID is deleted, not
                    // only the first one found.
                    Iterator<WSApplicationClusterWrapper> subConnectedPeerList = ClusterController.getConnectedPeersList().iterator();
                    while (subConnectedPeerList.hasNext()){
                        WSApplicationClusterWrapper connection = subConnectedPeerList.next();
                        if(connection.getID() == killID){
                            connection.delete();
                        }
                    }
                }
                content += "<h1>ClusterManager</h1>";
                content += "<hr>";
                content += CPanelBuilder.buildMotherMenu("app-list");
                content += "<h2>Connected servers & application</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>ID</th>";
                content += "        <th>IP</th>";
                content += "        <th>Server name</th>";
                content += "        <th>Server group</th>";
                content += "        <th>Application name</th>";
                content += "        <th>Application type</th>";
                content += "        <th>CPU usage</th>";
                content += "        <th>Memory usage</th>";
                content += "        <th>Incoming bandwidth</th>";
                content += "        <th>Outgoing bandwidth</th>";
                content += "        <th>Peer host</th>";
                content += "        <th>Start time</th>";
                content += "        <th>Last packet time</th>";
                content += "        <th>Options</th>";
                content += "    </tr>";
                // The list is read again after the deletion pass, so the table reflects its state
                // after delete() has been called.
                Iterator<WSApplicationClusterWrapper> connectedPeerList = ClusterController.getConnectedPeersList().iterator();
                while (connectedPeerList.hasNext()) {
                    WSApplicationClusterWrapper element = connectedPeerList.next();
                    // Skipping killID keeps the peer just targeted out of the table even if it is
                    // still in the list.
                    if(element.getID() != killID){
                        content += "    <tr>";
                        content += "        <td>" + element.getID() + "</td>";
                        content += "        <td>" + element.getSocketConnection().getTrueSocketAddress() + "</td>";
                        // Names are passed through escapeHtml so characters such as < or & render
                        // as text and not as markup.
                        content += "        <td>" + escapeHtml(element.getServerName()) + "</td>";
                        content += "        <td>" + escapeHtml(element.getServerGroupName()) + "</td>";
                        content += "        <td>" + escapeHtml(element.getApplicationName()) + "</td>";
                        content += "        <td>" + element.getApplicationType() + "</td>";
                        // The CPU value is printed followed by a percent sign.
                        content += "        <td>" + element.getCpuLoad() + "%</td>";
                        // Memory is shown as used/total, for example 512/2048.
                        content += "        <td>" + element.getUsedMemory() + "/" + element.getTotalMemory() + "</td>";
                        content += "        <td>" + element.getIncomingBandwidth() + "</td>";
                        content += "        <td>" + element.getOutgoingBandwidth() + "</td>";
                        content += "        <td>" + escapeHtml(element.getHostname()) + ":" + element.getPort() + "</td>";
                        // Both times are rendered through TimeFormatter.fullDateFormatter.
                        content += "        <td>" + TimeFormatter.fullDateFormatter(element.getStartTime()) + "</td>";
                        content += "        <td>" + TimeFormatter.fullDateFormatter(element.getLastPacketTime()) + "</td>";
                        // Each row's form posts the peer's ID as server_id, which feeds the POST
                        // branch at the top of this method.
                        content += "        <td><form method=\"POST\"><input name=\"server_id\" type=\"hidden\" value=\"" + element.getID() + "\"><button type=\"submit\" value=\"x\">Shutdown</button></form></td>";
                        content += "    </tr>";
                    }
                }

                content += "</table>";
                content += "<br><hr>";
                String footer = CPanelBuilder.buildFooter();
                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Lists every block in the cluster stream map with its origin server, state, bitrate and the
     * keys of its sub-streams.
     */
    public static void streamListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: ClusterManager");
                String content = CPanelBuilder.buildNavMenu("cluster");
                content += "<h1>ClusterManager</h1>";
                content += "<hr>";
                content += CPanelBuilder.buildMotherMenu("stream-list");
                content += "<h2>StreamList</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>ID</th>";
                content += "        <th>Stream key</th>";
                content += "        <th>Server name</th>";
                content += "        <th>State</th>";
                content += "        <th>Bitrate</th>";
                content += "        <th>SubStreams</th>";
                content += "        <th>Options</th>";
                content += "    </tr>";
                // The ID column is the block's position in this copied list, not a stored
                // identifier, so the number only holds for this one response.
                List<StreamInfoBlock> keyList = new ArrayList<>(ClusterController.getStreamMap().values());
                for (int i = 0; i < keyList.size(); i++) {
                    // The cell shows "none" unless the block has at least one sub-stream.
                    String subStreamText = "none";
                    StreamInfoBlock[] subStreamList = keyList.get(i).getSubStreams();
                    if(subStreamList != null && subStreamList.length > 0){
                        subStreamText = "";
                        // Keys are joined with a trailing comma after each one, so sub-streams "a"
                        // and "b" produce "a,b,".
                        for (int j = 0; j < subStreamList.length; j++) {
                            subStreamText += escapeHtml(subStreamList[j].getStreamKey())+",";
                        }
                    }
                    content += "    <tr>";
                    content += "        <td>" + i + "</td>";
                    content += "        <td>" + escapeHtml(keyList.get(i).getStreamKey()) + "</td>";
                    // The server name comes from the block's origin server.
                    content += "        <td>" + escapeHtml(keyList.get(i).getOriginServer().getServerName()) + "</td>";
                    content += "        <td>" + escapeHtml(keyList.get(i).getState()) + "</td>";
                    content += "        <td>" + escapeHtml(keyList.get(i).getBitrate()) + "</td>";
                    content += "        <td>"+subStreamText+"</td>";
                    // The form posts the escaped stream key under the field name server_id.
                    content += "        <td><form method=\"POST\"><input name=\"server_id\" type=\"hidden\" value=\"" + escapeHtml(keyList.get(i).getStreamKey())+ "\"><button type=\"submit\" value=\"x\">Shutdown</button></form></td>";
                    content += "    </tr>";
                }
                content += "</table>";
                content += "<br><hr>";
                String footer = CPanelBuilder.buildFooter();
                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Escapes a value for HTML element text and for single- or double-quoted attribute values. A
     * null value becomes the text "null" through String.valueOf. All characters are handled in one
     * pass, so entities produced here are not escaped again. For example, "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The builder starts at the input length and grows as entities lengthen the text.
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> builder.append("&amp;");
                case '<' -> builder.append("&lt;");
                case '>' -> builder.append("&gt;");
                case '"' -> builder.append("&quot;");
                case '\'' -> builder.append("&#39;");
                default -> builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Sends the packet {"packetType":"error","data":{"description":"Action is not supported"}} as
     * text; the connection is not closed here.
     */
    private static void onWebSocket(ISocketConnection socketConnection) {
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description","Action is not supported");

        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType","error");
        packetBlock.put("data",dataBlock);

        socketConnection.send(packetBlock.toString());
    }

}
