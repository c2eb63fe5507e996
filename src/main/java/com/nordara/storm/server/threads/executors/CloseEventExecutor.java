/*
 * Runs as one worker pool task per close event and passes the code, reason and remote flag
 * unchanged to a single listener. The application is asked first, so a connection that has both
 * never reaches its wrapper, and one that has neither is told nothing.
 */
package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Tells the connection's application, else its wrapper, that the connection has closed.
 */
public class CloseEventExecutor implements Runnable {
	private final ISocketConnection connection;
	private final int code;
	private final String reason;
	private final boolean remote;

	public CloseEventExecutor(ISocketConnection connection, int code, String reason, boolean remote) {
		this.connection = connection;
		this.code = code;
		this.reason = reason;
		this.remote = remote;
	}

	@Override
	public void run() {
		// The busy count rises here and falls in the finally block, so it stays balanced even when
		// a listener throws.
		ThreadPoolManager.getWorkerThreads().increment();
		try {
			if (connection.hasSocketApplication()) {
				connection.getSocketApplication().onSocketClose(connection, code, reason, remote);
			} else if (connection.hasSocketWrapper()) {
				connection.getSocketWrapper().onSocketClose(code, reason, remote);
			}
		} catch (Exception e) {
			ThreadPoolManager.getLogger().error("CloseEventExecutor Exception: ", e);
		} finally {
			ThreadPoolManager.getWorkerThreads().decrement();
		}
	}
}
