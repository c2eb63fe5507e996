/*
 * Answers a gateway request on a socket connection with a JSON description of where a stream group
 * can be played. Only the group "test" is recognised. For it, the reply holds one server and three
 * RTMP sources at 360p, 720p and 1080p, with the 720p source marked as the default. Any other
 * group gets a failed status with a reason. getInstance creates one shared instance on its first
 * call, and later calls return that instance and ignore their argument.
 */
package com.nordara.storm.server.sockets;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.StreamingServerCore;
import com.nordara.storm.server.http.RestController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayApplication {

	private static GatewayApplication ref;
	private static final long serialVersionUID = 1L;
	private final Object synchObject = new Object();

	private final Logger logger;
	private final StreamingServerCore serverCore;

	public static GatewayApplication getInstance(StreamingServerCore serverCore) {
		GatewayApplication controller = null;
		if (ref == null) {
			controller = new GatewayApplication(serverCore);
			ref = controller;
		} else {
			controller = ref;
		}
		return controller;
	}

	public GatewayApplication(StreamingServerCore serverCore) {

		this.serverCore = serverCore;
		logger = LogManager.getLogger(RestController.class);
	}

	/**
	 * applicationName is only logged, and streamGroup alone decides the reply. A null streamGroup
	 * throws NullPointerException at the equals call before anything is sent.
	 */
	public void push(ISocketConnection conn, String applicationName, String streamGroup) {

		logger.info("Gateway request: " + applicationName + " / " + streamGroup);
		if (streamGroup.equals("test")) {

			JSONObject defaultServer = new JSONObject();
			defaultServer.put("host", "media-host.example");
			defaultServer.put("port", 443);
			defaultServer.put("ssl", true);

			JSONArray serverlistArray = new JSONArray();
			serverlistArray.put(defaultServer);

			JSONObject lqSource = new JSONObject();
			lqSource.put("protocol", "rtmp");
			lqSource.put("host", "media-host.example");
			lqSource.put("application", "live");
			lqSource.put("rtmpApplication", "live");
			lqSource.put("rtmpHost", "media-host.example");
			lqSource.put("streamName", "test_lq");
			lqSource.put("streamInfo", new JSONObject().put("label", "360p").put("width", 640).put("height", 360)
					.put("fps", 30).put("bitrate", 2500));

			JSONObject sdSource = new JSONObject();
			sdSource.put("protocol", "rtmp");
			sdSource.put("host", "media-host.example");
			sdSource.put("application", "live");
			sdSource.put("rtmpApplication", "live");
			sdSource.put("rtmpHost", "media-host.example");
			sdSource.put("streamName", "test_sd");
			// Only the middle source carries isDefault, so a client given no other choice picks
			// 720p.
			sdSource.put("isDefault", true);
			sdSource.put("streamInfo", new JSONObject().put("label", "720p").put("width", 1280).put("height", 720)
					.put("fps", 30).put("bitrate", 5000));

			JSONObject hdSource = new JSONObject();
			hdSource.put("protocol", "rtmp");
			hdSource.put("host", "media-host.example");
			hdSource.put("application", "live");
			hdSource.put("rtmpApplication", "live");
			hdSource.put("rtmpHost", "media-host.example");
			hdSource.put("streamName", "test_hd");
			hdSource.put("streamInfo", new JSONObject().put("label", "1080p").put("width", 1920).put("height", 1080)
					.put("fps", 30).put("bitrate", 7000));

			// Sources go in ascending order of quality, with bitrates of 2500, 5000 and 7000 and
			// heights of 360, 720 and 1080.
			JSONArray sourceListArray = new JSONArray();
			sourceListArray.put(lqSource);
			sourceListArray.put(sdSource);
			sourceListArray.put(hdSource);

			JSONObject streamJSON = new JSONObject();
			streamJSON.put("serverList", serverlistArray);
			streamJSON.put("sourceList", sourceListArray);

			// The reply is shaped as
			// {"status":"success","stream":{"serverList":[...],"sourceList":[...]}} and is sent as
			// a single string.
			JSONObject mainPackage = new JSONObject();
			mainPackage.put("status", "success");
			mainPackage.put("stream", streamJSON);
			conn.send(mainPackage.toString());

		} else {

			// The failure reply uses the same status key as the success reply, so a client can
			// branch on status alone.
			String errorString = "{\"status\":\"failed\",\"reason\":\"no stream group was found\"}";
			conn.send(errorString);
		}
	}
}
