/*
 * Registers the REST API URL patterns on the router at startup, mapping each path to an action
 * method, named as a string, in RestServerAPI or RestApplicationAPI. A separate helper answers a
 * WebSocket connection with a JSON error packet, because these actions are not offered over that
 * protocol.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.rest.RestApplicationAPI;
import com.nordara.storm.rest.RestServerAPI;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLScheme;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

/**
 * The Class RestController.
 *
 */
public class RestController extends AbstractController implements ITrafficController {

	/**
	 * Initializes the controller and registers its routes.
	 *
	 * @param router the router
	 */
	public static void initialize(SmartRouter router) {
		logger = LogManager.getLogger(DefaultController.class);
		// Any exception while adding routes is printed and swallowed. Routes added before the
		// failing one stay registered, and initialize still returns normally.
		try {
			/* Register routes */
			router.addRoute(new URLScheme("/rest-api/server/info", RestServerAPI.class, "infoAction"));
			router.addRoute(new URLScheme("/rest-api/server/status", RestServerAPI.class, "statusAction"));
			router.addRoute(new URLScheme("/rest-api/server/usage", RestServerAPI.class, "usageAction"));
			router.addRoute(new URLScheme("/rest-api/server/license", RestServerAPI.class, "licenseAction"));
			router.addRoute(new URLScheme("/rest-api/applications", RestApplicationAPI.class, "appListAction"));
			// This pattern carries an :appName segment. The stream-list route on the next line
			// extends the same pattern by one more segment.
			router.addRoute(new URLScheme("/rest-api/applications/:appName", RestApplicationAPI.class, "appInfoAction"));
			router.addRoute(new URLScheme("/rest-api/applications/:appName/stream-list", RestApplicationAPI.class, "appStreamListAction"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On web socket - not supported, answers with an error packet.
	 *
	 * @param socketConnection the socket connection
	 */
	private static void onWebSocket(ISocketConnection socketConnection) {
		JSONObject dataBlock = new JSONObject();
		dataBlock.put("description", "Action is not supported");
		JSONObject packetBlock = new JSONObject();
		packetBlock.put("packetType", "error");
		packetBlock.put("data", dataBlock);
		// Writes the packet directly through socketConnection.send, not through the inherited send
		// that DefaultController uses. The packet has the same error shape as the other
		// controllers' packets.
		socketConnection.send(packetBlock.toString());
	}
}
