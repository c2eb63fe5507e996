/*
 * Serves two control panel pages about the transcoding tasks held by FFMPEGManager. The first is a
 * table of tasks with their source and target streams, each linked to its output. The second shows
 * one task's output lines, newest first, looked up by the taskID route parameter. Both use the
 * shared dispatch: HTTP requests pass the control panel authorization check before the page is
 * built as header, menu, body and footer and sent as a 200 text/html response. A refused request
 * gets an authentication packet, WebSocket requests get a JSON error packet, and any other
 * protocol is closed.
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.ffmpeg.FFMPEGUnit;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds static page handlers and helpers only, with no state of its own.
 */
public class CPTranscoding extends AbstractController implements ITrafficController {

    /**
     * Draws one row per task, showing the application and stream key and state of both the source
     * and the target stream.
     */
    public static void transcodingAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Transcoding");
                String content = CPanelBuilder.buildNavMenu("transcoding");
                content += "<h1>Transcoding</h1>";
                content += "<hr>";
                content += "<h2>Transcoding Task</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>ID</th>";
                content += "        <th>Application</th>";
                content += "        <th>Origin streamKey</th>";
                content += "        <th>Origin state</th>";
                content += "        <th>Target streamKey</th>";
                content += "        <th>Target state</th>";
                content += "        <th>Process</th>";
                content += "        <th>Output</th>";
                content += "    </tr>";
                // A CopyOnWriteArrayList lets this page copy the tasks without taking a lock while
                // tasks are added or removed; the loop reads that copy.
                List<FFMPEGUnit> taskList = new ArrayList<FFMPEGUnit>(FFMPEGManager.getTasks());
                // Each row reads the task's source and target streams, so both must be present on
                // every task listed.
                for (int i = 0; i < taskList.size(); i++) {
                    content += "<tr>";
                    content += "<td>"+taskList.get(i).getID()+"</td>";
                    content += "<td>"+escapeHtml(taskList.get(i).getSourceStream().getApplication().getName())+"</td>";
                    content += "<td>"+escapeHtml(taskList.get(i).getSourceStream().getStreamKey())+"</td>";
                    content += "<td>"+escapeHtml(taskList.get(i).getSourceStream().getState())+"</td>";
                    content += "<td>"+escapeHtml(taskList.get(i).getTargetStream().getStreamKey())+"</td>";
                    content += "<td>"+escapeHtml(taskList.get(i).getTargetStream().getState())+"</td>";
                    // The alive flag is printed as returned, for example true or false.
                    content += "<td>"+taskList.get(i).getIfAlive()+"</td>";
                    // The link carries the task ID in the path; taskInfoAction reads the task ID
                    // from the taskID route parameter.
                    content += "<td><a href=\"/cpanel/transcoding/"+taskList.get(i).getID()+"\">[Output]</a></td>";
                    content += "</tr>";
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
     * Shows the output lines of one task, or "Task not found!" when the ID cannot be parsed or
     * matches no task.
     */
    public static void taskInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Transcoding");
                String content = CPanelBuilder.buildNavMenu("transcoding");
                // The parameter may be absent, in which case escapeHtml renders the heading with
                // the text "null".
                String taskID = parameters.get("taskID");
                content += "<h1>Transcoding Task "+escapeHtml(taskID)+" Output:</h1>";
                content += "<hr>";
                FFMPEGUnit unit = null;
                try {
                    // Integer.parseInt throws NumberFormatException for null or non-numeric text
                    // such as "abc", leaving unit null; a number that matches no task also ends
                    // with unit null if getTaskByID returns null.
                    unit = FFMPEGManager.getTaskByID(Integer.parseInt(taskID));
                } catch (NumberFormatException e) {
                    // a missing or non-numeric ID is shown as an unknown task
                }
                if(unit != null){
                    // newest output lines first
                    List<String> list = new ArrayList<String>(unit.getOutputQueue());
                    // Reversing the copied queue prints [a, b, c] as c, b, a.
                    Collections.reverse(list);
                    for (String element : list){
                        // Each line is escaped so process output containing < or & is shown as
                        // text.
                        content += "<span>"+escapeHtml(element)+"</span><br>";
                    }
                }else {
                    content += "<span>Task not found!</span>";
                }
                // The footer is added whether or not the task was found.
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
     * Escapes a value for HTML element text and quoted attribute values. A null value becomes
     * "null". Output lines such as "x<y" render as "x&lt;y".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The builder starts at the input length and grows as entities make the text longer.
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
     * Replies with {"packetType":"error","data":{"description":"Action is not supported"}} as text
     * and leaves the connection open.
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
