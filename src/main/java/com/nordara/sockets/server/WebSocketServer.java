package com.nordara.sockets.server;

import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.ISocketServerFactory;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.threads.SocketReadTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A listening socket and its selector thread. The thread accepts connections (through the factory,
 * plain or TLS), hands every readable one to a reader thread and finishes writes the sockets could
 * not take at once. The connections report to this server as their listener.
 */
public abstract class WebSocketServer implements ISocketListener, Runnable {
	private static final Logger logger = LogManager.getLogger(WebSocketServer.class);

	/** How long a closing connection may wait for its peer. */
	private static final long CLOSING_TIMEOUT = 5000;

	private final InetSocketAddress address;
	private final DataProtocol[] protocols;
	private final List<SocketReadTask> readers;
	private ISocketServerFactory socketFactory = new DefaultWebSocketServerFactory();

	private ServerSocketChannel serverChannel;
	private Selector selector;
	private Thread selectorThread;
	private volatile boolean isRunning = false;
	private final Set<SocketConnectionImpl> connections = ConcurrentHashMap.newKeySet();
	private final AtomicLong queueInvokes = new AtomicLong();
	private int nextReader = 0;

	/**
	 * @param protocols the protocols the connections may speak
	 * @param readers the reader threads the connections are read by
	 */
	public WebSocketServer(InetSocketAddress address, DataProtocol[] protocols, List<SocketReadTask> readers) {
		this.address = address;
		this.protocols = protocols;
		this.readers = readers;
	}

	public void setWebSocketFactory(ISocketServerFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Binds the address and starts the selector thread.
	 */
	public void start() throws IOException {
		selector = Selector.open();
		try {
			serverChannel = ServerSocketChannel.open();
			serverChannel.configureBlocking(false);
			serverChannel.bind(address);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException | RuntimeException e) {
			if (serverChannel != null) {
				serverChannel.close();
			}
			selector.close();
			throw e;
		}
		isRunning = true;
		selectorThread = new Thread(this, "SocketUnit-" + getPort());
		selectorThread.start();
		onStart();
	}

	/**
	 * Stops listening and closes every connection.
	 */
	public void stop() throws IOException, InterruptedException {
		isRunning = false;
		if (selectorThread == null) {
			return;
		}
		selector.wakeup();
		selectorThread.join();
		for (SocketConnectionImpl connection : connections) {
			connection.closeConnection(SocketConnectionImpl.CLOSE_NORMAL, "server stopped", false);
		}
		connections.clear();
		serverChannel.close();
		selector.close();
	}

	/**
	 * The port the server listens on (the one bound when the address asked for any).
	 */
	public int getPort() {
		return serverChannel != null ? serverChannel.socket().getLocalPort() : address.getPort();
	}

	/**
	 * How many times a connection was handed to a reader.
	 */
	public long getQueueInvokes() {
		return queueInvokes.get();
	}

	protected abstract void onStart();

	/**
	 * Makes the connection for an accepted socket.
	 */
	protected SocketConnectionImpl createConnection(SocketChannel socket, ByteChannel channel) {
		return new SocketConnectionImpl(this, socket.socket(), channel, protocols);
	}

	@Override
	public void run() {
		long lastSweep = System.currentTimeMillis();
		while (isRunning) {
			try {
				selector.select(1000);
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					keys.remove();
					try {
						if (key.isAcceptable()) {
							accept();
						} else {
							handle(key);
						}
					} catch (CancelledKeyException e) {
						// closed meanwhile
					}
				}
				long now = System.currentTimeMillis();
				if (now - lastSweep >= 1000) {
					lastSweep = now;
					for (SocketConnectionImpl connection : connections) {
						connection.closeIfStale(now, CLOSING_TIMEOUT);
						if (connection.isClosed()) {
							connections.remove(connection);
						}
					}
				}
			} catch (IOException e) {
				logger.error("Socket unit " + address + " error: " + e.getMessage(), e);
			}
		}
	}

	private void accept() throws IOException {
		SocketChannel socket = serverChannel.accept();
		if (socket == null) {
			return;
		}
		try {
			socket.configureBlocking(false);
			socket.socket().setTcpNoDelay(true);
			SocketConnectionImpl connection = createConnection(socket, socketFactory.wrapChannel(socket));
			connection.setSelectionKey(socket.register(selector, SelectionKey.OP_READ, connection));
			connections.add(connection);
		} catch (IOException e) {
			logger.warn("Could not take a connection: " + e.getMessage());
			socket.close();
		}
	}

	private void handle(SelectionKey key) {
		SocketConnectionImpl connection = (SocketConnectionImpl) key.attachment();
		if (key.isWritable()) {
			connection.flush();
		}
		if (key.isValid() && key.isReadable() && !readers.isEmpty()) {
			connection.suspendReading();
			queueInvokes.incrementAndGet();
			readers.get(nextReader++ % readers.size()).queue(connection);
			nextReader %= readers.size();
		}
	}
}
