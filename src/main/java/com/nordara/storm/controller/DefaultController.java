/*
 * Answers a request that reaches the home, not-found or overload route, choosing the reply format
 * from the protocol type reported by the connection's draft. HTTP connections get an HTML page
 * built from the control-panel header, a short heading and a footer, with the matching status
 * code. WebSocket connections get a JSON error packet instead. Any other protocol is logged as a
 * warning and the connection is closed. The logger set by initialize is used only in that last
 * branch.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

/**
 * The Class DefaultController - for actions like HOME, NOT_FOUND, TEMPORARY_UNAVAILABLE, etc.
 *
 */
public class DefaultController extends AbstractController implements ITrafficController {

	/**
	 * Initializes the controller.
	 *
	 * @param router the router
	 */
	public static void initialize(SmartRouter router) {
		// Assigns the logger that the unsupported-protocol branches below write to, so initialize
		// should run before any action can reach them.
		logger = LogManager.getLogger(DefaultController.class);
	}

	/**
	 * Home action.
	 *
	 * @param socketConnection the socket connection
	 * @param parameters the parameters
	 * @param url the URL
	 */
	public static void homeAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress url) {
		// The HTTP check comes first, so a draft that reports HTTP never receives the JSON packet.
		if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
			String header = CPanelBuilder.buildHeader("Storm Streaming Server");
			String content = "<h1>Storm Streaming Server</h1><hr>";
			String footer = CPanelBuilder.buildDefaultFooter();
			// The page is header, content and footer joined in that order and sent as text/html
			// with status 200. The other actions follow the same steps with status 404 or 503 and
			// use buildFooter instead of buildDefaultFooter.
			ByteBuffer answer = HTTPResponseBuilder.createPacket(header+content+footer, 200, HTTPContentType.TEXT_HTML);
			send(socketConnection, answer);
		} else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
			// The packet is built inside out, so the result has the shape
			// {"packetType":"error","data":{"description":"..."}}. Only the description text
			// differs between actions.
			JSONObject dataBlock = new JSONObject();
			dataBlock.put("description", "Action not found");
			JSONObject packetBlock = new JSONObject();
			packetBlock.put("packetType", "error");
			packetBlock.put("data", dataBlock);
			send(socketConnection, packetBlock.toString());
		} else {
			// Any protocol other than HTTP and WebSockets gets no reply at all. The warning is
			// logged and the connection is closed.
			logger.warn("Unsupported protocol - closing connection");
			socketConnection.close();
		}
	}

	/**
	 * Unknown action.
	 *
	 * @param socketConnection the socket connection
	 * @param parameters the parameters
	 * @param url the URL
	 */
	public static void unknownAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress url) {
		if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
			String header = CPanelBuilder.buildHeader("Action not found - 404");
			String content = "<h1>Action not found: 404</h1><hr>";
			String footer = CPanelBuilder.buildFooter();
			// Same page layout as the home action, but with status 404 and the plain footer.
			ByteBuffer answer = HTTPResponseBuilder.createPacket(header+content+footer, 404, HTTPContentType.TEXT_HTML);
			send(socketConnection, answer);
		} else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
			JSONObject dataBlock = new JSONObject();
			dataBlock.put("description", "Action not found");
			JSONObject packetBlock = new JSONObject();
			packetBlock.put("packetType", "error");
			packetBlock.put("data", dataBlock);
			send(socketConnection, packetBlock.toString());
		} else {
			logger.warn("Unsupported protocol - closing connection");
			socketConnection.close();
		}
	}

	/**
	 * Overload action.
	 *
	 * @param socketConnection the socket connection
	 * @param parameters the parameters
	 * @param url the URL
	 */
	public static void overloadAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress url) {
		if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
			String header = CPanelBuilder.buildHeader("Service Unavailable - 503");
			String content = "<h1>Service Unavailable: 503</h1><hr>";
			String footer = CPanelBuilder.buildFooter();
			// Status 503, built the same way as the not-found page.
			ByteBuffer answer = HTTPResponseBuilder.createPacket(header+content+footer, 503, HTTPContentType.TEXT_HTML);
			send(socketConnection, answer);
		} else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
			JSONObject dataBlock = new JSONObject();
			dataBlock.put("description", "Action not Unavailable");
			JSONObject packetBlock = new JSONObject();
			packetBlock.put("packetType", "error");
			packetBlock.put("data", dataBlock);
			send(socketConnection, packetBlock.toString());
		} else {
			logger.warn("Unsupported protocol - closing connection");
			socketConnection.close();
		}
	}
}
