package com.nordara.sockets.exceptions;

/**
 * Thrown when something is written to a connection that is closing or closed.
 */
public class SocketNotConnectedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SocketNotConnectedException() {
		super("Socket is not connected");
	}
}
