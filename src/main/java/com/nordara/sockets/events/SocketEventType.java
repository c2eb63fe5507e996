package com.nordara.sockets.events;

/**
 * Events a connection hands to the handlers added with addEventListener.
 */
public enum SocketEventType {
	/** The connection has gone down. */
	ON_DISCONNECT
}
