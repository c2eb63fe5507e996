package com.nordara.sockets.client;

import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.exceptions.SocketNotConnectedException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * An RTMP connection this server opens to another RTMP server, in the client role of Draft_RTMP.
 * It runs on its own thread: run() connects to the URI given to create(), does the handshake,
 * calls onOpen and then reads, handing every frame to onMessage, until the connection ends, which
 * it reports with onClose (after onError when it failed). Calling reset() and connect() from
 * onClose opens a new connection once the old one has ended.
 */
public abstract class AbstractRTMPSocketClient implements ISocketConnection, Runnable {

	private static final int DEFAULT_PORT = 1935;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int CLOSE_NORMAL = 1000;
	private static final int CLOSE_ABNORMAL = 1006;

	protected String applicationName;
	protected String streamKey;

	private URI uri;
	private volatile Draft_RTMP draft;
	private volatile Socket socket;
	private OutputStream output;
	private final Object writeLock = new Object();
	private volatile boolean open = false;
	private volatile boolean closing = false;
	private volatile boolean closed = false;
	private volatile Thread sessionThread;
	private volatile boolean reconnect = false;
	private ISocketWrapper socketWrapper;
	private ISocketApplication socketApplication;

	/**
	 * Reports the connection's events to the client's own callbacks; frames go to an attached
	 * wrapper instead when there is one.
	 */
	private final ISocketListener listener = new ISocketListener() {
		@Override
		public void onOpen(ISocketConnection conn, IClientHandshake handshake) {
			// RTMP has no handshake data to hand on.
			AbstractRTMPSocketClient.this.onOpen(null);
		}

		@Override
		public void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol) {
			if (socketWrapper != null) {
				socketWrapper.onSocketMessage(frame);
			} else {
				AbstractRTMPSocketClient.this.onMessage((IRTMPFrame) frame);
			}
		}

		@Override
		public void onClose(ISocketConnection conn, int code, String reason, boolean remote) {
			AbstractRTMPSocketClient.this.onClose(code, reason, remote);
		}

		@Override
		public void onError(ISocketConnection conn, Exception ex) {
			AbstractRTMPSocketClient.this.onError(ex);
		}
	};

	/**
	 * Sets where to connect (rtmp://host[:port], port 1935 when absent) and what for.
	 */
	public void create(URI uri, String applicationName, String streamKey) {
		this.uri = uri;
		this.applicationName = applicationName;
		this.streamKey = streamKey;
		reset();
	}

	/**
	 * Readies the client for a new connection: a fresh draft and state.
	 */
	public void reset() {
		Draft_RTMP newDraft = new Draft_RTMP(true);
		newDraft.setSocketConnection(this);
		draft = newDraft;
		open = false;
		closing = false;
		closed = false;
	}

	@Override
	public void run() {
		connect();
	}

	/**
	 * Connects and reads on the calling thread until the connection ends. Called from one of this
	 * client's callbacks, it instead connects again as soon as the current connection has ended.
	 */
	public void connect() {
		if (Thread.currentThread() == sessionThread) {
			reconnect = true;
			return;
		}
		sessionThread = Thread.currentThread();
		try {
			do {
				reconnect = false;
				runSession();
			} while (reconnect);
		} finally {
			sessionThread = null;
		}
	}

	private void runSession() {
		boolean remote = true;
		int code = CLOSE_NORMAL;
		String reason = "";
		Socket newSocket = new Socket();
		socket = newSocket;
		try {
			if (closing) {
				throw new IOException("closed before connecting");
			}
			newSocket.connect(new InetSocketAddress(getRemoteHost(), getRemotePort()), CONNECT_TIMEOUT);
			newSocket.setTcpNoDelay(true);
			output = newSocket.getOutputStream();
			open = true;
			Draft_RTMP currentDraft = draft;
			currentDraft.startHandshake();
			InputStream input = newSocket.getInputStream();
			byte[] buffer = new byte[16384];
			boolean opened = false;
			int count;
			while ((count = input.read(buffer)) != -1) {
				List<IFramedata> frames = currentDraft.translateFrame(ByteBuffer.wrap(buffer, 0, count));
				if (!opened && currentDraft.isHandshakeComplete()) {
					opened = true;
					listener.onOpen(this, null);
				}
				for (IFramedata frame : frames) {
					if (closing) {
						break;
					}
					listener.onMessage(this, frame, DataProtocol.RTMP);
				}
			}
			reason = "closed by the server";
		} catch (Exception e) {
			// A socket closed by close() ends the read with an exception that is no error.
			remote = !closing;
			reason = String.valueOf(e.getMessage());
			if (remote) {
				code = CLOSE_ABNORMAL;
				listener.onError(this, e);
			}
		} finally {
			open = false;
			closed = true;
			try {
				newSocket.close();
			} catch (IOException e) {
				// the socket is gone either way
			}
		}
		listener.onClose(this, code, reason, remote);
	}

	@Override
	public void close() {
		if (closed || closing) {
			return;
		}
		closing = true;
		Socket current = socket;
		try {
			if (current != null) {
				current.close();
			}
		} catch (IOException e) {
			// the socket is gone either way
		}
	}

	@Override
	public boolean isOpen() {
		return open && !closing;
	}

	@Override
	public boolean isClosing() {
		return closing && !closed;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void acceptConnection() {
		draft.acceptConnection();
	}

	@Override
	public void send(String text) {
		write(draft.createTextMessage(text));
	}

	@Override
	public void send(ByteBuffer data) {
		write(draft.createBinaryMessage(data));
	}

	/**
	 * Encodes and writes one frame under the write lock, so frames from several threads never
	 * interleave their chunks.
	 */
	@Override
	public void sendFrame(IFramedata frame) {
		synchronized (writeLock) {
			checkOpen();
			writeBytes(draft.createBinaryFrame(frame));
		}
	}

	@Override
	public void write(ByteBuffer data) {
		synchronized (writeLock) {
			checkOpen();
			writeBytes(data);
		}
	}

	private void checkOpen() {
		if (!open) {
			throw new SocketNotConnectedException();
		}
	}

	private void writeBytes(ByteBuffer data) {
		ByteBuffer bytes = data.duplicate();
		try {
			if (bytes.hasArray()) {
				output.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
			} else {
				byte[] copy = new byte[bytes.remaining()];
				bytes.get(copy);
				output.write(copy);
			}
			output.flush();
		} catch (IOException e) {
			// The reading thread sees the socket go down and reports it.
			open = false;
			try {
				socket.close();
			} catch (IOException closeError) {
				// already down
			}
			throw new SocketNotConnectedException();
		}
	}

	/**
	 * The client-role Draft_RTMP of the current connection.
	 */
	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	public String getResourceDescriptor() {
		return "/" + applicationName + "/" + streamKey;
	}

	@Override
	public InetSocketAddress getRemoteSocketAddress() {
		Socket current = socket;
		return current != null ? (InetSocketAddress) current.getRemoteSocketAddress() : null;
	}

	@Override
	public InetSocketAddress getLocalSocketAddress() {
		Socket current = socket;
		return current != null ? (InetSocketAddress) current.getLocalSocketAddress() : null;
	}

	/** The server's host as named by the URI given to create. */
	protected String getRemoteHost() {
		return uri.getHost();
	}

	/** The server's port: the URI's, or DEFAULT_PORT when it names none. */
	protected int getRemotePort() {
		return uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
	}

	@Override
	public String getTrueSocketAddress() {
		InetSocketAddress remote = getRemoteSocketAddress();
		return remote != null ? remote.getAddress().getHostAddress() : uri.getHost();
	}

	@Override
	public void attachSocketWrapper(ISocketWrapper socketWrapper) {
		this.socketWrapper = socketWrapper;
		socketWrapper.onWrapperAttach(this);
	}

	@Override
	public ISocketWrapper getSocketWrapper() {
		return socketWrapper;
	}

	@Override
	public boolean hasSocketWrapper() {
		return socketWrapper != null;
	}

	@Override
	public void setSocketApplication(ISocketApplication socketApplication) {
		this.socketApplication = socketApplication;
	}

	@Override
	public ISocketApplication getSocketApplication() {
		return socketApplication;
	}

	@Override
	public boolean hasSocketApplication() {
		return socketApplication != null;
	}

	@Override
	public ISocketListener getSocketListener() {
		return listener;
	}

	/**
	 * The handshake is done; nothing has been sent yet.
	 *
	 * @param handshakedata always null: RTMP has no handshake data
	 */
	public abstract void onOpen(IServerHandshake handshakedata);

	public abstract void onMessage(IRTMPFrame frame);

	public abstract void onClose(int code, String reason, boolean remote);

	public abstract void onError(Exception ex);
}
