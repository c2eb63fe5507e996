package com.nordara.sockets.enums;

/**
 * Plain constants; none of them carries a MIME string itself.
 */
public enum HTTPContentType {
	TEXT_HTML, APPLICATION, VIDEO_MP4, TEXT_PLAIN
}
