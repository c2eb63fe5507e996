package com.nordara.storm.server.threads;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.exceptions.SocketNotConnectedException;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Sends several RTMP frames on a sender pool thread, in the order given, as one task, so a batch
 * such as the answer to connect goes out whole and in order.
 */
public class MultiPacketSender implements Runnable {

	private ISocketConnection socketConnection;
	private IRTMPFrame[] frames;

	public static void sendMessage(ISocketConnection socketConnection, IRTMPFrame[] frames) {
		ThreadPoolManager.getSenderThreads().execute(new MultiPacketSender(socketConnection, frames));
	}

	public MultiPacketSender(ISocketConnection socketConnection, IRTMPFrame[] frames) {
		this.socketConnection = socketConnection;
		this.frames = frames;
	}

	@Override
	public void run() {
		ThreadPoolManager.getSenderThreads().increment();

		try {
			// Like SinglePacketSender, nothing is sent to a socket that is closed, closing or not
			// open.
			if (socketConnection.isClosed() || socketConnection.isClosing() || !socketConnection.isOpen()) {
				return;
			}
			for (IRTMPFrame frame : frames) {
				socketConnection.sendFrame(frame);
			}
		} catch (SocketNotConnectedException e) {
			ThreadPoolManager.getLogger().error("MultiPacketSender Error: Socket not connected!");
		} catch (Exception e) {
			ThreadPoolManager.getLogger().error("MultiPacketSender Error: " + e.getMessage(), e);
		} finally {
			ThreadPoolManager.getSenderThreads().decrement();
		}
	}
}
