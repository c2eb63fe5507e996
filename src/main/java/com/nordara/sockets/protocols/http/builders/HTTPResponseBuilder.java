package com.nordara.sockets.protocols.http.builders;

import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Whole HTTP answers (status line, headers and body) in one buffer at position 0, ready to be
 * written to a connection.
 */
public class HTTPResponseBuilder {
	private static String serverID = "Storm Streaming Server";

	/**
	 * Named in the Server header of every answer.
	 */
	public static void setServerID(String id) {
		serverID = id;
	}

	public static ByteBuffer createPacket(String body, int code, HTTPContentType contentType) {
		return build(code, contentType.getMime(), body, null);
	}

	/**
	 * 401 that asks the browser for Basic credentials.
	 */
	public static ByteBuffer createAuthPacket() {
		return build(401, HTTPContentType.TEXT_HTML.getMime(), "<h1>401 Unauthorized</h1>", "Basic realm=\"Storm Streaming Server\"");
	}

	/**
	 * 200 with a content type given by its MIME string.
	 */
	public static ByteBuffer createMediaPacket(String body, String mime) {
		return build(200, mime, body, null);
	}

	private static ByteBuffer build(int code, String mime, String body, String authenticate) {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
		builder.setStatus("HTTP/1.1 " + code + " " + getReason(code));
		builder.addHeader("Server", serverID);
		builder.addHeader("Content-Type", mime);
		builder.addHeader("Content-Length", content.length);
		builder.addHeader("Access-Control-Allow-Origin", "*");
		if (authenticate != null) {
			builder.addHeader("WWW-Authenticate", authenticate);
		}
		byte[] header = builder.getHeader();
		return ByteBuffer.allocate(header.length + content.length).put(header).put(content).position(0);
	}

	private static String getReason(int code) {
		switch (code) {
			case 200: return "OK";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 500: return "Internal Server Error";
			case 503: return "Service Unavailable";
			default: return "Unknown";
		}
	}
}
