package com.nordara.sockets;

import java.nio.ByteBuffer;

/**
 * An application that takes a connection's messages directly: text and binary messages, closing
 * and errors, each with the connection they came from.
 */
public interface ISocketApplication {

	void onSocketMessage(ISocketConnection conn, String message);

	void onSocketMessage(ISocketConnection conn, ByteBuffer blob);

	void onSocketClose(ISocketConnection conn, int code, String reason, boolean remote);

	void onSocketClosing(ISocketConnection conn, int code, String reason, boolean remote);

	void onSocketError(ISocketConnection conn, Exception e);
}
