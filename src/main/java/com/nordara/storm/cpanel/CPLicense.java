/*
 * Renders the control panel license page with the configured license key, the license state, the
 * expiry date and the broadcast, viewer and transcoding limits. It uses the same dispatch as the
 * other panel pages. HTTP requests are checked against the control panel settings before the page
 * is sent, a refused request gets an authentication packet, WebSocket requests get a JSON error
 * packet, and any other protocol has its connection closed.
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
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds one static page handler and the WebSocket error helper, with no state of its own.
 */
public class CPLicense extends AbstractController implements ITrafficController {

    /**
     * The key and state rows are always filled; the expiry date and the limits depend on
     * LicenseManager holding a client license.
     */
    public static void licenseAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // The result of the credentials and address check decides between the page and the
            // authentication packet.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: License");
                String content = CPanelBuilder.buildNavMenu("license");
                content += "<h1>License status</h1>";
                content += "<hr>";
                // The text "Unknown" stays when there is no client license or it has no expiry
                // date.
                String expireDate = "Unknown";
                if(LicenseManager.getClientLicense() != null && LicenseManager.getClientLicense().getExpireDate() != null){
                    expireDate = LicenseManager.getClientLicense().getExpireDate().toString();
                }
                content += "<h2>License data</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>License key</th>";
                content += "        <th>License status</th>";
                content += "        <th>Expire date</th>";
                content += "    </tr>";
                content += "    <tr>";
                // The key is read from the configuration and the state from LicenseManager, so
                // both appear even when no client license is held.
                content += "        <td>"+Config.getLicenseSettings().getLicenseKey()+"</td>";
                content += "        <td>"+ LicenseManager.getLicenseState()+"</td>";
                content += "        <td>"+expireDate+"</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br><br>";
                content += "<h2>License capabilities</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Max broadcasts</th>";
                content += "        <th>Max viewers</th>";
                content += "        <th>Max transcoding tasks</th>";
                content += "    </tr>";
                // No limits are held while no licence could be obtained: the row stays empty.
                if(LicenseManager.getClientLicense() != null){
                    content += "    <tr>";
                    // A limit of -1 prints "Unlimited" and any other value prints as a number, so
                    // 50 shows "50"; the same rule holds for the next two columns.
                    content += "        <td>"+(LicenseManager.getClientLicense().getMaxStreams() == -1 ? "Unlimited" : LicenseManager.getClientLicense().getMaxStreams())+"</td>";
                    content += "        <td>"+(LicenseManager.getClientLicense().getMaxConnections() == -1 ? "Unlimited" : LicenseManager.getClientLicense().getMaxConnections())+"</td>";
                    content += "        <td>"+(LicenseManager.getClientLicense().getMaxTranscoding() == -1 ? "Unlimited" : LicenseManager.getClientLicense().getMaxTranscoding())+"</td>";
                    content += "    </tr>";
                }
                content += "</table>";
                content += "</table>";
                content += "<br><hr>";
                String footer = CPanelBuilder.buildFooter();
                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                // The refused address is logged before the authentication packet goes out.
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            // Connections on any protocol other than HTTP or WebSockets are closed without a
            // reply.
            socketConnection.close();
        }
    }

    /**
     * Replies with {"packetType":"error","data":{"description":"Action is not supported"}} as a
     * text message without closing the connection.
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
