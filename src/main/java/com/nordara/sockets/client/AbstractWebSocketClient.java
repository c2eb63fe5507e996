/*
 * Opens a WebSocket to the address given to the constructor and turns its traffic into the
 * abstract callbacks. connect() starts a daemon thread that runs run(): it opens a plain or TLS
 * socket, wraps it with a client-role Draft_WebSocket in a SocketConnectionImpl that reports to a
 * ClientListener, writes the upgrade request, and then blocks in read until the connection ends.
 * reconnect() clears readThread under the object's lock, which run() checks before it publishes a
 * connection, so an attempt still connecting drops its socket instead. The public send and state
 * methods delegate to whichever connection was published last.
 */
package com.nordara.sockets.client;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.drafts.Draft_WebSocket;
import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.exceptions.SocketNotConnectedException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A WebSocket client for a ws:// or wss:// address. connect() opens the socket and does the
 * handshake on a thread of its own, which then reads until the connection ends. onOpen comes once
 * the server has accepted; a connection that ends before that reports onClose without onOpen, and
 * one that cannot be made reports onError.
 */
public abstract class AbstractWebSocketClient implements ISocketConnection {
	private static final int CONNECT_TIMEOUT = 10000;

	private final URI uri;
	private SSLSocketFactory socketFactory;
	private volatile SocketConnectionImpl connection;
	/**
	 * Set before connecting, so closeSocket() from another thread can break a connect or read that
	 * is still blocked.
	 */
	private volatile Socket socket;
	/**
	 * Guarded by this; null tells run() that reconnect() has cancelled the attempt it belongs to.
	 */
	private Thread readThread;

	public AbstractWebSocketClient(URI uri) {
		this.uri = uri;
	}

	public abstract void onOpen(IServerHandshake handshake);

	public abstract void onMessage(String message);

	public abstract void onMessage(ByteBuffer blob);

	public abstract void onClose(int code, String reason, boolean remote);

	public abstract void onError(Exception ex);

	/**
	 * The factory wss:// sockets are made with.
	 */
	public void setSocketFactory(SSLSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Starts connecting; the outcome comes through the callbacks.
	 */
	public synchronized void connect() {
		readThread = new Thread(this::run, "WebSocketClient-" + uri.getHost() + ":" + getPort());
		readThread.setDaemon(true);
		readThread.start();
	}

	/**
	 * Drops the current connection, if any, and connects again.
	 */
	public void reconnect() {
		Thread previous;
		synchronized (this) {
			// Clearing this under the same lock that run() takes before it publishes a connection
			// keeps the cancelled attempt from publishing one.
			previous = readThread;
			readThread = null;
		}
		if (connection != null) {
			connection.closeConnection(SocketConnectionImpl.CLOSE_NORMAL, "reconnect", false);
		}
		closeSocket();
		// Joining the thread we are on would never return, so a reconnect made from a callback
		// skips the wait and starts the new thread while the old one unwinds.
		if (previous != null && previous != Thread.currentThread()) {
			try {
				previous.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and no new connection is started.
				Thread.currentThread().interrupt();
				return;
			}
		}
		connect();
	}

	private int getPort() {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		// wss gets 443; ws or any other scheme gets 80.
		return "wss".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	private void run() {
		// A fresh client-role draft for each attempt, so no handshake state carries over from an
		// earlier connection.
		Draft_WebSocket draft = new Draft_WebSocket(true);
		SocketConnectionImpl current;
		try {
			Socket opened;
			if ("wss".equalsIgnoreCase(uri.getScheme())) {
				SSLSocketFactory factory = (socketFactory != null) ? socketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
				SSLSocket sslSocket = (SSLSocket) factory.createSocket(uri.getHost(), getPort());
				socket = sslSocket;
				SSLParameters parameters = sslSocket.getSSLParameters();
				// With HTTPS endpoint identification, the TLS handshake checks the server's
				// certificate against the host name, and startHandshake() makes a failure surface
				// here as an IOException.
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(parameters);
				sslSocket.startHandshake();
				opened = sslSocket;
			} else {
				opened = new Socket();
				socket = opened;
				opened.connect(new InetSocketAddress(uri.getHost(), getPort()), CONNECT_TIMEOUT);
			}
			synchronized (this) {
				if (readThread == null) {
					closeSocket();
					return;
				}
				// The connection is built and published only if this attempt has not been
				// cancelled.
				current = new SocketConnectionImpl(new ClientListener(), opened, new StreamChannel(opened), draft);
				connection = current;
			}
			current.write(draft.createHandshakeRequest(uri.getHost() + ":" + getPort(), getResourceDescriptor()));
		} catch (IOException e) {
			closeSocket();
			onError(e);
			return;
		}

		// reads until the connection ends
		current.read(ByteBuffer.allocate(16384));
		// Reached when read returns, whatever the cause, so the end is reported as abnormal and
		// remote.
		current.closeConnection(SocketConnectionImpl.CLOSE_ABNORMAL, "connection lost", true);
		// A connection reports onClose only after onOpen, so an end before the server accepted is
		// reported here.
		if (!draft.isHandshakeComplete()) {
			onClose(SocketConnectionImpl.CLOSE_ABNORMAL, "closed before the WebSocket handshake", true);
		}
	}

	private void closeSocket() {
		Socket current = socket;
		if (current != null) {
			try {
				current.close();
			} catch (IOException e) {
				// closed either way
			}
		}
	}

	/**
	 * The connection the client speaks through; null before connect().
	 */
	public ISocketConnection getConnection() {
		return connection;
	}

	/**
	 * Closes with the WebSocket closing handshake.
	 */
	@Override
	public void close() {
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * True once the server has accepted and until closing starts.
	 */
	@Override
	public boolean isOpen() {
		// Between the socket opening and the server's answer this is still false.
		return connection != null && connection.isOpen() && connection.getDraft().isHandshakeComplete();
	}

	@Override
	public boolean isClosing() {
		return connection != null && connection.isClosing();
	}

	@Override
	public boolean isClosed() {
		// True before the first connect().
		return connection == null || connection.isClosed();
	}

	@Override
	public void send(String text) {
		connected().send(text);
	}

	@Override
	public void send(ByteBuffer data) {
		connected().send(data);
	}

	@Override
	public void sendFrame(IFramedata frame) {
		connected().sendFrame(frame);
	}

	@Override
	public void write(ByteBuffer data) {
		connected().write(data);
	}

	/**
	 * Throws only before any connection exists; after it ends, the last connection handles the
	 * call.
	 */
	private SocketConnectionImpl connected() {
		SocketConnectionImpl current = connection;
		if (current == null) {
			throw new SocketNotConnectedException();
		}
		return current;
	}

	@Override
	public Draft getDraft() {
		return connection == null ? null : connection.getDraft();
	}

	/**
	 * The address's path and query.
	 */
	@Override
	public String getResourceDescriptor() {
		return (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
				+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
	}

	@Override
	public InetSocketAddress getRemoteSocketAddress() {
		return connection == null ? null : connection.getRemoteSocketAddress();
	}

	@Override
	public InetSocketAddress getLocalSocketAddress() {
		return connection == null ? null : connection.getLocalSocketAddress();
	}

	@Override
	public String getTrueSocketAddress() {
		return connection == null ? null : connection.getTrueSocketAddress();
	}

	@Override
	public boolean hasSocketWrapper() {
		return getSocketWrapper() != null;
	}

	/**
	 * The socket's streams as one blocking channel.
	 */
	private static class StreamChannel implements ByteChannel {
		/**
		 * Held so that isOpen() and close() act on the whole socket rather than on one stream.
		 */
		private final Socket socket;
		private final ReadableByteChannel in;
		private final WritableByteChannel out;

		StreamChannel(Socket socket) throws IOException {
			this.socket = socket;
			this.in = Channels.newChannel(socket.getInputStream());
			this.out = Channels.newChannel(socket.getOutputStream());
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			return in.read(dst);
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			return out.write(src);
		}

		@Override
		public boolean isOpen() {
			return !socket.isClosed();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * Turns the connection's reports into the client's callbacks.
	 */
	private class ClientListener implements ISocketListener {

		@Override
		public void onOpen(ISocketConnection conn, IClientHandshake handshake) {
			// The subclass gets the server's response from the draft, not the handshake argument.
			AbstractWebSocketClient.this.onOpen(((Draft_WebSocket) conn.getDraft()).getServerHandshake());
		}

		@Override
		public void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol) {
			// Frames with the TEXT opcode are decoded as UTF-8 strings; frames with any other
			// opcode go out as their payload buffer.
			if (((IWebSocketFrame) frame).getOpcode() == Opcode.TEXT) {
				AbstractWebSocketClient.this.onMessage(new String(frame.getPayloadData().array(), StandardCharsets.UTF_8));
			} else {
				AbstractWebSocketClient.this.onMessage(frame.getPayloadData());
			}
		}

		@Override
		public void onClose(ISocketConnection conn, int code, String reason, boolean remote) {
			AbstractWebSocketClient.this.onClose(code, reason, remote);
		}

		@Override
		public void onError(ISocketConnection conn, Exception ex) {
			AbstractWebSocketClient.this.onError(ex);
		}
	}
}
