package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.controller.RTMPController;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Hands one RTMP message to the connection's application (as bytes), else to its wrapper. A
 * connection with neither has not connected to an application yet: its message goes to
 * RTMPController.onConnectPackage, except the control messages (protocol and user control),
 * which are no answer to anything there and are skipped.
 */
public class RTMPPacketExecutor implements Runnable {
	private final ISocketConnection connection;
	private final IRTMPFrame frame;

	public RTMPPacketExecutor(ISocketConnection connection, IRTMPFrame frame) {
		this.connection = connection;
		this.frame = frame;
	}

	@Override
	public void run() {
		ThreadPoolManager.getWorkerThreads().increment();
		try {
			if (connection.hasSocketApplication()) {
				connection.getSocketApplication().onSocketMessage(connection, frame.getPayloadData());
			} else if (connection.hasSocketWrapper()) {
				connection.getSocketWrapper().onSocketMessage(frame);
			} else if (frame.getRTMPFrameType().getValue() > 6) {
				RTMPController.onConnectPackage(connection, frame);
			}
		} catch (Exception e) {
			ThreadPoolManager.getLogger().error("RTMPPacketExecutor Exception: ", e);
		} finally {
			ThreadPoolManager.getWorkerThreads().decrement();
		}
	}
}
