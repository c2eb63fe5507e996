package com.nordara.storm.server.threads;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Sends several RTMP frames on a sender pool thread, in the order given, as one task, so a batch
 * such as the answer to connect goes out whole and in order. Each frame is sent as
 * SinglePacketSender sends one.
 */
public class MultiPacketSender {

	public static void sendMessage(ISocketConnection socketConnection, IRTMPFrame[] frames) {
		ThreadPoolManager.getSenderThreads().execute(() -> {
			for (IRTMPFrame frame : frames) {
				new SinglePacketSender(socketConnection, frame).run();
			}
		});
	}
}
