/*
 * Serves a one-entry HLS VOD playlist whose only segment is an MP4 URL on the configured domain.
 * The URL carries the seek position and, when given, the RTMP source, the split-stream channel and
 * the token as query parameters. push builds the playlist text, then sends a header with content
 * type, an allow-all CORS origin and byte length, followed by the body, as two frames. getInstance
 * keeps one shared instance in a static field.
 */
package com.nordara.storm.server.http;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.storm.Config;
import com.nordara.storm.server.StreamingServerCore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3U8Controller {
	
	private static M3U8Controller ref;
	
	private final Object synchObject = new Object();
	private final Logger logger;
	private final StreamingServerCore serverCore;
	private final boolean shuldLog = true;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * As in DockerController, serverCore matters only on the first call; later calls return the
	 * stored instance.
	 */
	public static M3U8Controller getInstance(StreamingServerCore serverCore) {
        M3U8Controller controller = null;
        if(ref == null) {
            controller = new M3U8Controller(serverCore);
            ref = controller;
        } else {
            controller = ref;
        }
        return controller;
    }
	
	public M3U8Controller(StreamingServerCore serverCore) {
		this.serverCore = serverCore;
		logger = LogManager.getLogger(RestController.class);
	}

	public void push(ISocketConnection conn, String applicationName, String streamName, String rtmpURL, long seekStart, int splitStream, String channelID, String token) {
		String output = "";
		String rtmpOpt = "";
		String splitOpt = "";
		// The MP4 URL checks the viewer's token too, so the playlist hands it on
		String tokenOpt = (token != null) ? "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8) : "";
		
		output += "#EXTM3U\r\n";
		output += "#EXT-X-PLAYLIST-TYPE:VOD\r\n";
		output += "#EXT-X-TARGETDURATION:1\r\n";
		output += "#EXT-X-VERSION:3\r\n";
		output += "#EXT-X-MEDIA-SEQUENCE:0\r\n";
		// A single segment of declared duration 1.0 matches TARGETDURATION 1; ENDLIST below marks
		// the list as complete.
		output += "#EXTINF:1.0,\r\n";
		if (rtmpURL != null) {
			rtmpOpt = "&url=" + URLEncoder.encode(rtmpURL, StandardCharsets.UTF_8);
		}
		// Only the value 1 adds the split-stream parameters; any other value leaves them out.
		if (splitStream == 1) {
			splitOpt = "&splitStream=1&channelID="+channelID;
		}
		// Example: seekStart 0, no rtmpURL, splitStream 0 and a null token leave just
		// "?seekStart=0" after the .mp4 path.
		output += "https://" + Config.getDomainSettings().getDomain() + "/" + applicationName + "/" + streamName + ".mp4?seekStart=" + seekStart + rtmpOpt + splitOpt + tokenOpt + "\r\n";
		output += "#EXT-X-ENDLIST\r\n";
		
		try {
			ByteBuffer buffer = null;
			try {
				buffer = ByteBuffer.wrap(output.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
			builder.addHeader("Content-Type", "application/vnd.apple.mpegurl");
			builder.addHeader("Access-Control-Allow-Origin", "*");
			// The length is the UTF-8 byte count, taken from the array that wrap used whole.
			builder.addHeader("Content-Length", buffer.array().length);
			
			byte[] head = builder.getHeader();
				
			// The header frame is sent first and the body frame second, so the client reads
			// headers before content.
			conn.sendFrame(conn.getDraft().createFrames(ByteBuffer.wrap(head), false));
			conn.sendFrame(conn.getDraft().createFrames(buffer, false));
		}catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
