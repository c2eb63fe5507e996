/*
 * Runs as a worker pool task that delivers one WebSocket frame. An application gets the payload as
 * a String for TEXT frames and as a ByteBuffer for any other opcode. A wrapper always gets the
 * whole frame and reads it itself.
 */
package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.storm.server.ThreadPoolManager;

import java.nio.charset.StandardCharsets;

/**
 * Hands one WebSocket message to the connection's application (as text or bytes), else to its
 * wrapper. A message for a connection with neither is dropped.
 */
public class WSPacketExecutor implements Runnable {
	private final ISocketConnection connection;
	private final IWebSocketFrame frame;

	public WSPacketExecutor(ISocketConnection connection, IWebSocketFrame frame) {
		this.connection = connection;
		this.frame = frame;
	}

	@Override
	public void run() {
		ThreadPoolManager.getWorkerThreads().increment();
		try {
			if (connection.hasSocketApplication()) {
				if (frame.getOpcode() == Opcode.TEXT) {
					// Charset.decode reads from the buffer's position to its limit and leaves the
					// position at the limit, so the buffer it was given has nothing left to read
					// afterwards.
					connection.getSocketApplication().onSocketMessage(connection, StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString());
				} else {
					connection.getSocketApplication().onSocketMessage(connection, frame.getPayloadData());
				}
			} else if (connection.hasSocketWrapper()) {
				connection.getSocketWrapper().onSocketMessage(frame);
			}
		} catch (Exception e) {
			ThreadPoolManager.getLogger().error("WSPacketExecutor Exception: ", e);
		} finally {
			ThreadPoolManager.getWorkerThreads().decrement();
		}
	}
}
