/*
 * Serves three read-only JSON endpoints over a socket connection: a list of all registered
 * applications, details of one application, and the streams of one application. Each handler takes
 * the same path: it checks the connection's protocol, handles only HTTP, checks the Authorization
 * header and client address against the control-panel settings, then builds a JSON object with a
 * "status" plus either "data" or "message" and sends it as an HTTP response. WebSocket connections
 * get a JSON error packet instead, and any other protocol has its connection closed without a
 * reply. The handlers read state only from the ApplicationManager registry and from Config.
 */
package com.nordara.storm.rest;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler is static and the class keeps no fields of its own, so each request reads the
 * registry and the settings again at the moment it is handled.
 */
public class RestApplicationAPI extends AbstractController implements ITrafficController
{
    /**
     * Method for processing application list request
     *
     * @param socketConnection   socket connection
     * @param getRequestContents map with all GET variables
     * @param addressInfo        structure with all urls and variables
     */
    public static void appListAction(final ISocketConnection socketConnection, final HashMap<String, String> getRequestContents, final URLAddress addressInfo)
    {
        // The protocol is checked before anything else, so WebSocket and other connections never
        // reach the authorization check or the registry.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            // The header value and the client address are both passed to the settings check;
            // either one can cause a rejection, depending on the rules held in the control-panel
            // settings.
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            // When the check fails, no application data is read and onAuthorizationFailed answers
            // with HTTP 401.
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {

                JSONArray appJSONList = new JSONArray();

                // The loop walks the array returned by the registry. An empty registry still gives
                // a 200 "success" reply with an empty "applicationList" array, not an error.
                IApplication[] appList = ApplicationManager.getAsArray();

                for(int i = 0; i < appList.length; i++)
                {
                    // Each application becomes a small object with only "name" and "type"; for
                    // example, two registered applications produce an array of two such objects,
                    // in the order of the registry array.
                    final JSONObject appObject = new JSONObject();
                    appObject.put("name", appList[i].getName());
                    appObject.put("type", appList[i].getApplicationType());

                    appJSONList.put(appObject);
                }

                final JSONObject dataObject = new JSONObject();
                dataObject.put("applicationList", appJSONList);

                final JSONObject answerObject = new JSONObject();
                answerObject.put("status", "success");
                answerObject.put("data", dataObject);

                // The final body has the shape
                // {"status":"success","data":{"applicationList":[...]}} and is sent with HTTP 200.
                final ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
                send(socketConnection, answer);
            }
            else
            {
                onAuthorizationFailed(socketConnection);
            }
        }
        else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            // A WebSocket client gets a JSON error packet from onWebSocket, and this branch does
            // not close the connection.
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            // Any protocol that is neither HTTP nor WebSockets is closed here without a reply.
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Method for processing application info request
     *
     * @param socketConnection socket connection
     * @param getVar map with all GET variables
     * @param urlAddressInfo structure with all urls and variables
     */
    public static void appInfoAction(final ISocketConnection socketConnection, final HashMap<String, String> getVar, final URLAddress urlAddressInfo)
    {
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {
                // The application name comes from the GET query parameter "appName". A missing
                // parameter (null) and an empty value are both treated as "not provided".
                String appName = getVar.get("appName");

                if(appName != null && !appName.isEmpty())
                {
                    // A null result means the registry has no application under that name. It
                    // leads to the "not found" branch.
                    IApplication application = ApplicationManager.get(appName);

                    if(application != null)
                    {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("name", application.getName());
                        dataObject.put("type", application.getApplicationType());
                        // streamCount is the size of the same video stream list that
                        // appStreamListAction walks, so at a given moment it matches that
                        // endpoint's "streamListCount".
                        dataObject.put("streamCount", application.getVideoStreamList().size());
                        dataObject.put("incomingBandwidth", application.getTotalIncomingBandwidth());
                        dataObject.put("outgoingBandwidth", application.getTotalOutgoingBandwidth());
                        dataObject.put("startDate", application.getStartDate());
                        dataObject.put("viewerCount", application.getViewerConnectionCount());

                        JSONObject answerObject = new JSONObject();
                        answerObject.put("status", "success");
                        answerObject.put("data", dataObject);

                        final ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
                        send(socketConnection, answer);
                    }
                    else
                    {
                        // An unknown name gets HTTP 500 with status "failed". Only the "message"
                        // text tells this case apart from a missing name, because both use the
                        // same status code.
                        logger.error("Application info request error - application name was not found!");

                        JSONObject answerObject = new JSONObject();
                        answerObject.put("status", "failed");
                        answerObject.put("message", "Application name was not found!");

                        ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 500, HTTPContentType.APPLICATION_JSON);
                        socketConnection.send(answer);
                    }
                }
                else
                {
                    // A missing or empty name also gets HTTP 500, not a 4xx code. The body carries
                    // the message "Application name was not provided!".
                    logger.error("Application info request error - application name was not provided!");

                    JSONObject answerObject = new JSONObject();
                    answerObject.put("status", "failed");
                    answerObject.put("message", "Application name was not provided!");

                    ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 500, HTTPContentType.APPLICATION_JSON);
                    socketConnection.send(answer);
                }
            }
            else
            {
                onAuthorizationFailed(socketConnection);
            }
        }
        else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Method for processing application stream list request
     *
     * @param socketConnection socket connection
     * @param getRequestContents map with all GET variables
     * @param addressInfo structure with all urls and variables
     */
    public static void appStreamListAction(final ISocketConnection socketConnection, final HashMap<String, String> getRequestContents, final URLAddress addressInfo)
    {
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {
                // This reads the same "appName" parameter as appInfoAction, with the same rule
                // that null and empty count as missing.
                String appName = getRequestContents.get("appName");

                if(appName != null && !appName.isEmpty())
                {
                    IApplication application = ApplicationManager.get(appName);

                    if(application != null)
                    {
                        JSONArray streamJSONList = new JSONArray();
                        // The list is read once and then indexed by position. Each entry is looked
                        // up again through get(i) for every field it adds.
                        ArrayList<IStreamPipeline> streamList = application.getVideoStreamList();

                        for(int i = 0; i < streamList.size(); i++)
                        {
                            JSONObject streamJSONObject = new JSONObject();
                            streamJSONObject.put("streamKey", streamList.get(i).getStreamKey());
                            streamJSONObject.put("state", streamList.get(i).getState());
                            // A pipeline with no source reports PipelineState.UNKNOWN as its
                            // sourceState. The incomingBandwidth field below falls back to 0 for
                            // the same case, so every stream entry carries all seven keys.
                            streamJSONObject.put("sourceState", streamList.get(i).getSource() != null ? streamList.get(i).getSource().getState() : PipelineState.UNKNOWN);
                            streamJSONObject.put("startTime", streamList.get(i).getStartTime());
                            streamJSONObject.put("viewersCount", streamList.get(i).getViewersOnlineCount());
                            // Outgoing bandwidth comes from the pipeline's own meter, while
                            // incoming bandwidth comes from its source's meter. Both are the
                            // averages reported by getAverageBandwidth.
                            streamJSONObject.put("outgoingBandwidth", streamList.get(i).getBWMeter().getAverageBandwidth());
                            streamJSONObject.put("incomingBandwidth", streamList.get(i).getSource() != null ? streamList.get(i).getSource().getBWMeter().getAverageBandwidth() : 0L);
                            streamJSONList.put(streamJSONObject);
                        }

                        JSONObject streamListObject = new JSONObject();

                        streamListObject.put("streamList", streamJSONList);
                        // streamListCount always equals the length of streamList. For example,
                        // three pipelines give an array of three entries and a count of 3.
                        streamListObject.put("streamListCount", streamList.size());

                        JSONObject answerObject = new JSONObject();
                        answerObject.put("status", "success");
                        answerObject.put("data", streamListObject);

                        final ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
                        send(socketConnection, answer);
                    }
                    else
                    {
                        // As in appInfoAction, an unknown application is answered with HTTP 500
                        // and a "failed" body.
                        logger.error("Application info request error - application name was not found!");

                        JSONObject answerObject = new JSONObject();
                        answerObject.put("status", "failed");
                        answerObject.put("message", "Application name was not found!");

                        ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 500, HTTPContentType.APPLICATION_JSON);
                        socketConnection.send(answer);
                    }
                }
                else
                {
                    // An absent or empty "appName" is answered with HTTP 500 and the message
                    // "Application name was not provided!".
                    logger.error("Application info request error - application name was not provided!");

                    JSONObject answerObject = new JSONObject();
                    answerObject.put("status", "failed");
                    answerObject.put("message", "Application name was not provided!");

                    ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 500, HTTPContentType.APPLICATION_JSON);
                    socketConnection.send(answer);
                }
            }
            else
            {
                onAuthorizationFailed(socketConnection);
            }
        }
        else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Method for processing authentication errors. Notifies client and sending error message
     *
     * @param socketConnection active socket connection
     */
    private static void onAuthorizationFailed(ISocketConnection socketConnection)
    {
        // The same address used in the authorization check is written to the log and returned in
        // the "ip" field. This lets the client see which address was rejected.
        String ipAddress = socketConnection.getTrueSocketAddress();
        logger.warn("Unauthorized access: " + ipAddress + ", please check username/password and IPWhiteList");

        JSONObject answerObject = new JSONObject();
        answerObject.put("status", "failed");
        answerObject.put("message", "Authorization failed");
        answerObject.put("ip", ipAddress);

        // The rejection is sent as HTTP 401 with a JSON body, and the connection is not closed by
        // this method.
        ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 401, HTTPContentType.APPLICATION_JSON);
        socketConnection.send(answer);
    }

    /** Method for processing web socket request. Sends error message to client
     *
     * @param socketConnection socket connection
     */
    private static void onWebSocket(ISocketConnection socketConnection)
    {
        // The packet has the shape {"packetType":"error","data":{"description":"Action is not
        // supported"}}. It is the same for all three actions, so it does not say which action was
        // requested.
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");

        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType", "error");
        packetBlock.put("data", dataBlock);

        // The packet is sent as a plain string instead of a ByteBuffer from HTTPResponseBuilder,
        // because a WebSocket connection is not answered with an HTTP response.
        socketConnection.send(packetBlock.toString());
    }
}
