package com.nordara.storm.server.sockets.rtmp;

/**
 * What an RTMP client does on its connection: send a stream or play one.
 */
public enum RTMPRole {
	PUBLISHER, PLAYER
}
