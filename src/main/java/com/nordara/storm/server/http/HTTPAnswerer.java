/*
 * Builds and sends complete HTTP responses on a socket connection. The shorter answer overloads
 * and the error helpers fill in defaults (status 200, text/html, not chunked) and call the
 * five-argument answer. That method encodes the body as UTF-8 and builds a header with the status
 * line, keep-alive, content type, a length or chunked marker and the server name. It then writes
 * header and body together as one buffer. Each method returns true only if sending finished
 * without an exception.
 */
package com.nordara.storm.server.http;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class HTTPAnswerer {
	
	public static boolean answer(ISocketConnection conn, String answer) {
		return answer(conn, answer, 200, HTTPContentType.TEXT_HTML, false);
	}
	
	public static boolean answer(ISocketConnection conn, String answer, int returnCode) {
		return answer(conn, answer, returnCode, HTTPContentType.TEXT_HTML, false);
	}
	
	public static boolean answer(ISocketConnection conn, String answer, int returnCode, HTTPContentType contentType) {
		return answer(conn, answer, returnCode, contentType, false);
	}

	/**
	 * Sends a fixed text body with status 404; the 401 and 500 helpers below do the same with
	 * their own codes.
	 */
	public static boolean answerWith404(ISocketConnection conn) {
		boolean isSuccessfull = false;
		String answer = "Storm Streaming Server - ERROR 404";
		isSuccessfull = answer(conn, answer, 404);
		return isSuccessfull;
	}
	
	public static boolean answerWith401(ISocketConnection conn) {
		boolean isSuccessfull = false;
		String answer = "Storm Streaming Server - ERROR 401";
		isSuccessfull = answer(conn, answer, 401);
		return isSuccessfull;
	}
	
	public static boolean answerWith500(ISocketConnection conn) {
		boolean isSuccessfull = false;
		String answer = "Storm Streaming Server - ERROR 500";
		isSuccessfull = answer(conn, answer, 500);
		return isSuccessfull;
	}

	public static boolean answer(ISocketConnection conn, String answer, int returnCode, HTTPContentType contentType, Boolean isChunked) {
		boolean isSuccessfull = false;
		try {
			byte[] body = null;
			try {
				body = answer.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
			// Only 401, 404 and 500 get their own status line. Any other returnCode is sent as "200
			// OK".
			switch (returnCode) {
			case 401:
				builder.setStatus("HTTP/1.1 401 Unauthorized");
				break;
			case 404:
				builder.setStatus("HTTP/1.1 404 Not Found");
				break;
			case 500:
				builder.setStatus("HTTP/1.1 500 Internal Server Error");
				break;
			default:
				builder.setStatus("HTTP/1.1 200 OK");
			}
			builder.addHeader("Connection", "keep-alive");
			// Only TEXT_HTML declares a charset; an enum constant not listed here gets no
			// Content-Type header at all.
			switch (contentType) {
				case TEXT_HTML:
					builder.addHeader("Content-Type", "text/html; charset=utf-8");
					break;
				case APPLICATION:
					builder.addHeader("Content-Type", "application/vnd.apple.mpegurl");
					break;
				case VIDEO_MP4:
					builder.addHeader("Content-Type", "video/mp4");
					break;
				case TEXT_PLAIN:
					builder.addHeader("Content-Type", "text/plain");
			}
			// Content-Length counts encoded bytes, not characters: "é" is one char but two UTF-8
			// bytes, so the header says 2.
			if (!isChunked) {
				builder.addHeader("Content-Length", body.length);
			}else {
				builder.addHeader("Transfer-Encoding", "chunked");
			}
			builder.addHeader("Server", "StormStreamingServer");
			
			byte[] head = builder.getHeader();
			
			// The buffer is sized to header plus body, so both go out in a single sendFrame call.
			ByteBuffer fMessage = ByteBuffer.allocate(head.length + body.length).put(head).put(body);
			conn.sendFrame(conn.getDraft().createFrames(fMessage, false));
			isSuccessfull = true;
		}catch (Exception exception) {
			exception.printStackTrace();
		}
        return isSuccessfull;
	}
}
