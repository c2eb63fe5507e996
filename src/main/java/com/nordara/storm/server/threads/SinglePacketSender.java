/*
 * Wraps one outgoing payload (a byte buffer, a string or an RTMP frame) in a task that runs on the
 * sender pool. The static sendMessage helpers build the task and submit it at once, so closeOnEnd
 * cannot be set on their tasks. To close after sending, build the task with a constructor, call
 * setCloseOnEnd, then execute it yourself. On run, the task sends to the socket only while it is
 * open and not closing, and it logs any send failure.
 */
package com.nordara.storm.server.threads;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.exceptions.SocketNotConnectedException;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.server.ThreadPoolManager;

import java.nio.ByteBuffer;

public class SinglePacketSender implements Runnable {

	private ISocketConnection socketConnection;
	private ByteBuffer byteMessage;
	private String stringMessage;
	private IRTMPFrame rtmpFrame;
	/**
	 * Read only inside run, so it must be set before the task is executed.
	 */
	private boolean closeOnEnd = false;

	public static void sendMessage(ISocketConnection socketConnection, ByteBuffer message) {
		ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, message));
	}

	public static void sendMessage(ISocketConnection socketConnection, String message) {
		ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, message));
	}

	public static void sendMessage(ISocketConnection socketConnection, IRTMPFrame frame) {
		ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, frame));
	}

	public SinglePacketSender(ISocketConnection socketConnection, ByteBuffer message) {
		this.socketConnection = socketConnection;
		this.byteMessage = message;
	}

	public SinglePacketSender(ISocketConnection socketConnection, String message) {
		this.socketConnection = socketConnection;
		this.stringMessage = message;
	}

	public SinglePacketSender(ISocketConnection socketConnection, IRTMPFrame frame) {
		this.socketConnection = socketConnection;
		this.rtmpFrame = frame;
	}

	public void setCloseOnEnd(boolean value) {
		this.closeOnEnd = value;
	}

	@Override
	public void run() {
		// The finally block balances this increment on every path, including the early return for
		// a closed socket.
		ThreadPoolManager.getSenderThreads().increment();

		try {

			// A closed, closing or not-open socket drops the payload silently; nothing is logged.
			if (socketConnection.isClosed() || socketConnection.isClosing() || !socketConnection.isOpen()) {
				return;
			} else {
				// Each constructor fills exactly one payload field, so only one of these three
				// sends runs per task.
				if (byteMessage != null) {
					socketConnection.send(byteMessage);
				}
				if (stringMessage != null) {
					socketConnection.send(stringMessage);
				}
				if (rtmpFrame != null) {
					socketConnection.sendFrame(rtmpFrame);
				}
				if (this.closeOnEnd) {
					socketConnection.close();
				}

			}

		} catch (SocketNotConnectedException e) {
			// Kept apart from the general catch so that a disconnected socket logs one line
			// without a stack trace.
			ThreadPoolManager.getLogger().error("SinglePacketSender Error: Socket not connected!");
		} catch (Exception e) {
			ThreadPoolManager.getLogger().error("SinglePacketSender Error: " + e.getMessage(), e);
		} finally {
			ThreadPoolManager.getSenderThreads().decrement();
		}

	}



}
