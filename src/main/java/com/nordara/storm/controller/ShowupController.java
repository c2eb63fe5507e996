/*
 * Serves a small JSON REST API for managing cluster aliases, reached through the route that
 * initialize registers on the router. HTTP requests must carry an X-API-KEY header equal to
 * showupSecret; on a match, GET checks whether an alias exists, PUT asks ClusterController to
 * create it for a stream key, and DELETE asks it to remove it. Every HTTP reply is a JSON object
 * with status, message and the caller's ip, plus a data block on success. WebSocket requests get a
 * JSON error packet instead, and any other protocol has its connection closed. initialize must run
 * first, because it sets the logger that the other methods use.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

public class ShowupController extends AbstractController implements ITrafficController {

    /**
     * Compared with the request's X-API-KEY header using exact, case-sensitive String.equals, so
     * any difference in value yields a 401 reply.
     */
    private static String showupSecret = "YOUR_SHOWUP_SECRET";

    /**
     * Registers the single alias route and assigns the inherited logger. A failure while adding
     * the route is only printed, not rethrown, which leaves the route unregistered while startup
     * carries on.
     */
    public static void initialize(SmartRouter router) {
        logger = LogManager.getLogger(DefaultController.class);

        try {
            // The :alias path segment and the streamKey query value reach aliasAction as the
            // "alias" and "streamKey" entries of its parameters map.
            router.addRoute(new URLScheme("/rest-api/cluster/alias/:alias/?streamKey", ShowupController.class, "aliasAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Answers each request with exactly one reply, either an HTTP JSON packet or a WebSocket error
     * packet, or closes the connection when the protocol is neither HTTP nor WebSockets.
     */
    public static void aliasAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {

        // Read once up front and echoed as the ip field of every JSON reply sent by the HTTP
        // branch.
        String ipAddress = socketConnection.getTrueSocketAddress();

        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            if (checkForAuthorization(socketConnection)) {
                // Only GET, PUT and DELETE are handled, and any other method is answered with
                // 405.
                switch (socketConnection.getDraft().getConnectionDataHeaders().getMethod()) {
                    case "GET": {
                        // GET echoes the requested alias as aliasKey and reports success when
                        // ClusterController holds it, and 404 otherwise.
                        String alias = parameters.get("alias");
                        // Only membership in the alias map is tested, so the value stored under
                        // the alias is never read or returned.
                        if (!ClusterController.getAliasMap().containsKey(alias)) {
                            JSONObject answerObject = new JSONObject();
                            answerObject.put("status", "failed");
                            answerObject.put("message", "Alias has not been found");
                            answerObject.put("ip", ipAddress);
                            socketConnection.send(HTTPResponseBuilder.createPacket(answerObject.toString(), 404, HTTPContentType.APPLICATION_JSON));
                            // Leaves the case early so that the success reply built below is not
                            // sent as well.
                            break;
                        }
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("aliasKey", alias);
                        JSONObject answerObject = new JSONObject();
                        answerObject.put("status", "success");
                        answerObject.put("data", dataObject);
                        answerObject.put("message", "Alias does exists");
                        answerObject.put("ip", ipAddress);
                        ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
                        socketConnection.send(answer);
                        break;
                    }
                    case "PUT": {
                        String alias = parameters.get("alias");
                        // Comes from the query string, not the path, so for
                        // /rest-api/cluster/alias/a1?streamKey=k1 the alias is "a1" and the stream
                        // key is "k1".
                        String streamKey = parameters.get("streamKey");
                        ByteBuffer answer;

                        // ClusterController alone decides success, and every false result is
                        // reported as a missing stream key with status 404, whatever the cause of
                        // the failure.
                        if (ClusterController.createAlias(alias, streamKey) == true) {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("aliasKey", alias);
                            dataObject.put("streamKey", streamKey);
                            JSONObject answerObject = new JSONObject();
                            answerObject.put("status", "success");
                            answerObject.put("data", dataObject);
                            answerObject.put("message", "Alias has been created");
                            answerObject.put("ip", ipAddress);
                            answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
                        } else {
                            JSONObject answerObject = new JSONObject();
                            answerObject.put("status", "failed");
                            answerObject.put("message", "StreamKey not found");
                            answerObject.put("ip", ipAddress);
                            answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 404, HTTPContentType.APPLICATION_JSON);
                        }

                        socketConnection.send(answer);
                        break;
                    }
                    case "DELETE": {
                        String alias = parameters.get("alias");
                        ByteBuffer answer;

                        // A false result from deleteAlias is always reported as a missing alias
                        // with status 404.
                        if (ClusterController.deleteAlias(alias) == true) {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("aliasKey", alias);
                            JSONObject answerObject = new JSONObject();
                            answerObject.put("data", dataObject);
                            answerObject.put("status", "success");
                            answerObject.put("message", "Alias has been deleted");
                            answerObject.put("ip", ipAddress);
                            answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
                        } else {
                            JSONObject answerObject = new JSONObject();
                            answerObject.put("status", "failed");
                            answerObject.put("message", "Alias has not been found");
                            answerObject.put("ip", ipAddress);
                            answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 404, HTTPContentType.APPLICATION_JSON);
                        }

                        socketConnection.send(answer);
                        break;
                    }
                    // Any method name other than the three cases above, for example POST or PATCH,
                    // lands here and gets status 405.
                    default: {
                        JSONObject answerObject = new JSONObject();
                        answerObject.put("status", "failed");
                        answerObject.put("message", "Method not allowed");
                        answerObject.put("ip", ipAddress);
                        ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 405, HTTPContentType.APPLICATION_JSON);
                        socketConnection.send(answer);
                        break;
                    }
                }

            } else {
                // An unauthorized request never reaches the method switch, so it learns nothing
                // about whether an alias exists.
                onAuthorizationFailed(socketConnection);
            }

        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            // The WebSocket request is not rejected at the HTTP level; it receives a JSON error
            // packet, and this method does not close the connection.
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
        
        // Runs after every branch, including the one that has just closed the connection.
        System.out.println("aX");
    }

    /**
     * Checking the connection request for X-API-KEY header: if the header is non-existing - return false; if X-API-KEY
     * mismatch the showupSecret - return false;
     *
     * @param socketConnection
     * @return boolean - true if an authorization has been successful; false if it has been failed;
     */
    private static boolean checkForAuthorization(ISocketConnection socketConnection) {
        // Starts false, so both the missing-header path and the mismatching-header path return
        // false, each after logging its own warning.
        boolean isAuthorized = false;

        // The null check has to come first, because calling equals on an absent header value would
        // throw instead of returning false.
        if (socketConnection.getDraft().getConnectionDataHeaders().getXApiKey() != null) {
            if (socketConnection.getDraft().getConnectionDataHeaders().getXApiKey().equals(showupSecret)) {
                isAuthorized = true;
            } else {
                logger.warn("The X-API-KEY does not match");
            }
        } else {
            logger.warn("The X-API-KEY is missing");
        }

        return isAuthorized;
    }

    /**
     * If authorization has failed - sends an unauthorized (401) packet;
     *
     * @param socketConnection
     */
    private static void onAuthorizationFailed(ISocketConnection socketConnection) {
        String ipAddress = socketConnection.getTrueSocketAddress();

        // The warning names the caller's address, so repeated failures can be traced in the log.
        logger.warn("Unauthorized access: " + ipAddress + ", please check X-API-KEY");
        JSONObject answerObject = new JSONObject();
        answerObject.put("status", "failed");
        answerObject.put("message", "Authorization failed");
        answerObject.put("ip", ipAddress);

        // Status 401 with a JSON body matches the shape of the other replies, but it carries no
        // data block.
        ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 401, HTTPContentType.APPLICATION_JSON);

        socketConnection.send(answer);
    }

    /**
     * Sends an error packet for web sockets
     *
     * @param socketConnection
     */
    private static void onWebSocket(ISocketConnection socketConnection) {
        // The error is nested under data.description, and packetType "error" marks the packet type
        // for the client.
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");
        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType", "error");
        packetBlock.put("data", dataBlock);
        // Sent as a plain string rather than through HTTPResponseBuilder, because the connection
        // uses WebSockets and not HTTP.
        socketConnection.send(packetBlock.toString());
    }
}
