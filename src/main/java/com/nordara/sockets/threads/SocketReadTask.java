package com.nordara.sockets.threads;

import com.nordara.sockets.SocketConnectionImpl;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A reader thread, shared by all servers: it reads and decodes the connections the servers hand it,
 * one at a time, in the order they come.
 */
public class SocketReadTask extends Thread {
	private static final AtomicInteger counter = new AtomicInteger();
	private static final Logger logger = LogManager.getLogger(SocketReadTask.class);

	private final LinkedBlockingQueue<SocketConnectionImpl> queue = new LinkedBlockingQueue<>();
	private final ByteBuffer buffer = ByteBuffer.allocate(16384);

	public SocketReadTask() {
		super("SocketReader-" + counter.incrementAndGet());
		setDaemon(true);
	}

	/**
	 * Hands over a connection that has bytes to read.
	 */
	public void queue(SocketConnectionImpl connection) {
		queue.add(connection);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			SocketConnectionImpl connection;
			try {
				connection = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				connection.read(buffer);
			} catch (Exception e) {
				logger.error("Error while reading from " + connection.getTrueSocketAddress() + ": " + e.getMessage(), e);
			}
		}
	}
}
