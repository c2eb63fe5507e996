package com.nordara.sockets.protocols.websockets.enums;

/**
 * Content types of HTTP answers, each with the MIME string that goes into its header.
 */
public enum HTTPContentType {
	TEXT_HTML("text/html; charset=utf-8"), APPLICATION("application/vnd.apple.mpegurl"), VIDEO_MP4("video/mp4"), TEXT_PLAIN("text/plain"),
	APPLICATION_JSON("application/json; charset=utf-8");

	private final String mime;

	HTTPContentType(String mime) {
		this.mime = mime;
	}

	public String getMime() {
		return mime;
	}
}
