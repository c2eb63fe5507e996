/*
 * Runs as a worker pool task that carries one exception to the connection's listener, choosing the
 * application before the wrapper as the close task does. With neither attached, the exception goes
 * nowhere.
 */
package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Tells the connection's application, else its wrapper, about an error on the connection.
 */
public class ErrorEventExecutor implements Runnable {
	private final ISocketConnection connection;
	private final Exception exception;

	public ErrorEventExecutor(ISocketConnection connection, Exception exception) {
		this.connection = connection;
		this.exception = exception;
	}

	@Override
	public void run() {
		ThreadPoolManager.getWorkerThreads().increment();
		try {
			if (connection.hasSocketApplication()) {
				connection.getSocketApplication().onSocketError(connection, exception);
			} else if (connection.hasSocketWrapper()) {
				connection.getSocketWrapper().onSocketError(exception);
			}
		} catch (Exception e) {
			// A listener that throws while handling the error is only logged, so the pool thread
			// keeps running and nothing is raised further.
			ThreadPoolManager.getLogger().error("ErrorEventExecutor Exception: ", e);
		} finally {
			ThreadPoolManager.getWorkerThreads().decrement();
		}
	}
}
