package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.threads.SinglePacketSender;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.Logger;

/**
 * Base of the route controllers: the logger they share and the send helpers. An answer goes out
 * on a sender pool thread and leaves the connection open, since a kept-alive HTTP connection is
 * routed again on its next request.
 */
public abstract class AbstractController {
	protected static Logger logger;

	/**
	 * Bytes as they are on HTTP (a whole answer), a binary message on WebSocket.
	 */
	public static void send(ISocketConnection socketConnection, ByteBuffer message) {
		SinglePacketSender.sendMessage(socketConnection, message);
	}

	/**
	 * A text message on WebSocket.
	 */
	public static void send(ISocketConnection socketConnection, String message) {
		SinglePacketSender.sendMessage(socketConnection, message);
	}
}
