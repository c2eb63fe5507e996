package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.drafts.Draft_HTTP;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.drafts.Draft_WebSocket;
import com.nordara.sockets.enums.CloseHandshakeType;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.exceptions.SocketNotConnectedException;
import com.nordara.sockets.framing.CloseFrame;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.server.SSLSocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One socket and its protocol state. On a server the first bytes choose the draft from the
 * protocols the vhost lists: 0x03 starts RTMP, an HTTP request with "Upgrade: websocket" a
 * WebSocket, any other HTTP request plain HTTP. A client connection is given its draft. Whatever
 * reads the socket hands the bytes to {@link #decode}; everything written waits in one queue that
 * {@link #flush} empties as fast as the socket takes it.
 */
public class SocketConnectionImpl implements ISocketConnection {
	private static final Logger logger = LogManager.getLogger(SocketConnectionImpl.class);

	/** Bytes that may arrive before the first request's header ends. */
	private static final int MAX_DETECTION_SIZE = 65536;

	public static final int CLOSE_NORMAL = 1000;
	public static final int CLOSE_ABNORMAL = 1006;

	private enum State {
		OPEN, CLOSING, CLOSED
	}

	private final ISocketListener listener;
	private final ByteChannel channel;
	private final InetSocketAddress remoteAddress;
	private final InetSocketAddress localAddress;
	private final DataProtocol[] protocols;
	private SelectionKey selectionKey;

	private volatile Draft draft;
	private ByteBuffer detectionBuffer;
	private volatile boolean opened = false;
	private boolean accessRestricted = false;

	private volatile State state = State.OPEN;
	private int closeCode;
	private String closeReason;
	private boolean closeRemote;
	private volatile boolean awaitingPeerClose = false;
	private long closingSince;

	private final ConcurrentLinkedQueue<ByteBuffer> outQueue = new ConcurrentLinkedQueue<>();
	/** Makes encoding and queueing one step, so frames never interleave. */
	private final Object sendLock = new Object();
	private final Object flushLock = new Object();
	private final Object interestLock = new Object();
	private boolean readWanted = true;
	private boolean writeWanted = false;

	private volatile ISocketWrapper socketWrapper;
	private volatile ISocketApplication socketApplication;
	private final Map<SocketEventType, List<ISocketEventHandler>> eventHandlers = new ConcurrentHashMap<>();

	/**
	 * A server connection: its draft is chosen from the first bytes among the given protocols.
	 */
	public SocketConnectionImpl(ISocketListener listener, Socket socket, ByteChannel channel, DataProtocol[] protocols) {
		this.listener = listener;
		this.channel = channel;
		this.remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
		this.localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
		this.protocols = protocols;
	}

	/**
	 * A connection with a draft fixed from the start (the client side of a protocol).
	 */
	public SocketConnectionImpl(ISocketListener listener, Socket socket, ByteChannel channel, Draft draft) {
		this(listener, socket, channel, new DataProtocol[] { draft.getProtocolType() });
		this.draft = draft;
		draft.setSocketConnection(this);
	}

	/**
	 * Set by a server that selects the socket for reading and writing.
	 */
	public void setSelectionKey(SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}

	/**
	 * A connection accepted while its unit restricts access is routed to the 503 answer.
	 */
	public void setAccessRestricted(boolean accessRestricted) {
		this.accessRestricted = accessRestricted;
	}

	public boolean isAccessRestricted() {
		return accessRestricted;
	}

	/**
	 * Reads the socket until it has nothing more, decoding every read, then lets the server select
	 * it for reading again.
	 *
	 * @param buffer the reader's buffer, lent for each read
	 */
	public void read(ByteBuffer buffer) {
		try {
			while (state != State.CLOSED) {
				buffer.clear();
				int count = channel.read(buffer);
				if (count < 0) {
					closeConnection(isTwoWayClose() ? CLOSE_ABNORMAL : CLOSE_NORMAL, "", true);
					return;
				}
				if (count == 0) {
					break;
				}
				buffer.flip();
				decode(buffer);
			}
			flush();
		} catch (IOException e) {
			closeConnection(CLOSE_ABNORMAL, String.valueOf(e.getMessage()), true);
		} finally {
			setReadWanted(true);
		}
	}

	/**
	 * Takes bytes read from the socket: chooses the draft if there is none yet, lets it translate
	 * them, reports onOpen once its handshake is complete and hands on every whole frame.
	 */
	public void decode(ByteBuffer data) {
		if (state == State.CLOSED) {
			return;
		}
		try {
			if (draft == null) {
				data = detectDraft(data);
				if (data == null) {
					return;
				}
			}
			List<IFramedata> frames = draft.translateFrame(data);
			if (!opened && draft.isHandshakeComplete()) {
				opened = true;
				listener.onOpen(this, draft.getClientHandshake());
			}
			for (IFramedata frame : frames) {
				if (state == State.CLOSED) {
					return;
				}
				if (frame instanceof CloseFrame) {
					onPeerClose((CloseFrame) frame);
				} else {
					listener.onMessage(this, frame, draft.getProtocolType());
				}
			}
		} catch (InvalidDataException e) {
			reportError(e);
			close(e.getCloseCode(), e.getMessage());
		}
	}

	/**
	 * Collects the first bytes until they tell the protocol, then takes its draft.
	 *
	 * @return the bytes collected so far once a draft is taken, else null
	 */
	private ByteBuffer detectDraft(ByteBuffer data) {
		if (detectionBuffer == null) {
			detectionBuffer = ByteBuffer.allocate(Math.max(data.remaining(), 1024));
		}
		if (detectionBuffer.remaining() < data.remaining()) {
			ByteBuffer larger = ByteBuffer.allocate(detectionBuffer.position() + data.remaining() * 2);
			detectionBuffer.flip();
			detectionBuffer = larger.put(detectionBuffer);
		}
		detectionBuffer.put(data);

		Draft detected = null;
		if (detectionBuffer.get(0) == 0x03) {
			if (isProtocolAllowed(DataProtocol.RTMP)) {
				detected = createRTMPDraft();
			}
		} else {
			String text = new String(detectionBuffer.array(), 0, detectionBuffer.position(), StandardCharsets.ISO_8859_1);
			int headerEnd = text.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				if (detectionBuffer.position() > MAX_DETECTION_SIZE) {
					refuse("no request header in the first " + MAX_DETECTION_SIZE + " bytes");
				}
				return null;
			}
			if (isWebSocketUpgrade(text.substring(0, headerEnd)) && isProtocolAllowed(DataProtocol.WEBSOCKETS)) {
				detected = new Draft_WebSocket();
			} else if (isProtocolAllowed(DataProtocol.HTTP)) {
				detected = new Draft_HTTP();
			}
		}

		if (detected == null) {
			refuse("protocol not served here");
			return null;
		}
		draft = detected;
		draft.setSocketConnection(this);
		ByteBuffer collected = detectionBuffer.flip();
		detectionBuffer = null;
		return collected;
	}

	/**
	 * An RTMP connection to this server: the draft in the server role.
	 */
	private Draft createRTMPDraft() {
		return new Draft_RTMP();
	}

	private static boolean isWebSocketUpgrade(String header) {
		for (String line : header.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Upgrade")
					&& line.substring(colon + 1).trim().equalsIgnoreCase("websocket")) {
				return true;
			}
		}
		return false;
	}

	private boolean isProtocolAllowed(DataProtocol protocol) {
		return Arrays.asList(protocols).contains(protocol);
	}

	private void refuse(String reason) {
		logger.warn("Connection from " + getTrueSocketAddress() + " refused: " + reason);
		closeConnection(CLOSE_NORMAL, reason, false);
	}

	private void reportError(Exception e) {
		if (draft != null) {
			listener.onError(this, e);
		}
	}

	private boolean isTwoWayClose() {
		return draft != null && draft.getCloseHandshakeType() == CloseHandshakeType.TWOWAY;
	}

	@Override
	public void send(String text) {
		synchronized (sendLock) {
			checkOpen();
			enqueue(draft.createTextMessage(text));
		}
		flush();
	}

	@Override
	public void send(ByteBuffer data) {
		synchronized (sendLock) {
			checkOpen();
			enqueue(draft.createBinaryMessage(data));
		}
		flush();
	}

	@Override
	public void sendFrame(IFramedata frame) {
		synchronized (sendLock) {
			checkOpen();
			enqueue(draft.createBinaryFrame(frame));
		}
		flush();
	}

	@Override
	public void write(ByteBuffer data) {
		synchronized (sendLock) {
			checkOpen();
			enqueue(data);
		}
		flush();
	}

	private void checkOpen() {
		if (state != State.OPEN) {
			throw new SocketNotConnectedException();
		}
	}

	/**
	 * Queues the bytes from position to limit; the caller's buffer keeps its position.
	 */
	private void enqueue(ByteBuffer data) {
		outQueue.add(data.duplicate());
	}

	/**
	 * Writes queued bytes as far as the socket takes them; what is left waits for the server to see
	 * the socket writable. A closing connection goes down once all is out.
	 *
	 * @return true when nothing is left to write
	 */
	public boolean flush() {
		IOException failure = null;
		synchronized (flushLock) {
			try {
				if (channel instanceof SSLSocketChannel && !((SSLSocketChannel) channel).flushPending()) {
					setWriteWanted(true);
					return false;
				}
				ByteBuffer head;
				while ((head = outQueue.peek()) != null) {
					channel.write(head);
					if (head.hasRemaining()) {
						setWriteWanted(true);
						return false;
					}
					outQueue.poll();
				}
				setWriteWanted(false);
			} catch (IOException e) {
				failure = e;
			}
		}
		if (failure != null) {
			closeConnection(CLOSE_ABNORMAL, String.valueOf(failure.getMessage()), false);
			return false;
		}
		if (state == State.CLOSING && !awaitingPeerClose) {
			closeConnection(closeCode, closeReason, closeRemote);
		}
		return true;
	}

	@Override
	public void close() {
		close(CLOSE_NORMAL, "");
	}

	/**
	 * Starts closing: the socket goes down once what is queued is written, and with a two-way
	 * closing handshake once the peer has answered the close frame sent here.
	 */
	public void close(int code, String reason) {
		synchronized (sendLock) {
			synchronized (this) {
				if (state != State.OPEN) {
					return;
				}
				closeCode = code;
				closeReason = reason;
				closeRemote = false;
				closingSince = System.currentTimeMillis();
				if (isTwoWayClose()) {
					awaitingPeerClose = true;
					enqueue(draft.createBinaryFrame(new CloseFrame(code, reason)));
				}
				state = State.CLOSING;
			}
		}
		flush();
	}

	/**
	 * The peer's close frame: it answers the one sent here, or it starts the closing and is echoed.
	 * Either way the socket goes down once what is queued is written.
	 */
	private void onPeerClose(CloseFrame frame) {
		synchronized (sendLock) {
			synchronized (this) {
				if (state == State.OPEN) {
					closeCode = frame.getCloseCode();
					closeReason = frame.getMessage();
					closeRemote = true;
					closingSince = System.currentTimeMillis();
					enqueue(draft.createBinaryFrame(new CloseFrame(closeCode, "")));
					state = State.CLOSING;
				}
				awaitingPeerClose = false;
			}
		}
		flush();
	}

	/**
	 * Closes a connection that has been closing longer than the timeout (a peer that never answers
	 * or never reads).
	 */
	public void closeIfStale(long now, long timeout) {
		if (state == State.CLOSING && now - closingSince > timeout) {
			closeConnection(closeCode, closeReason, closeRemote);
		}
	}

	/**
	 * Closes the socket at once and reports onClose if onOpen was reported.
	 */
	public void closeConnection(int code, String reason, boolean remote) {
		synchronized (this) {
			if (state == State.CLOSED) {
				return;
			}
			state = State.CLOSED;
		}
		outQueue.clear();
		try {
			channel.close();
		} catch (IOException e) {
			// the socket is gone either way
		}
		if (selectionKey != null) {
			selectionKey.cancel();
		}
		dispatchEvent(SocketEventType.ON_DISCONNECT);
		if (opened) {
			listener.onClose(this, code, reason, remote);
		}
	}

	private void setReadWanted(boolean wanted) {
		synchronized (interestLock) {
			readWanted = wanted;
			updateInterest();
		}
	}

	/**
	 * Called by the server before it hands the socket to a reader, so it is not selected again
	 * while the reader works.
	 */
	public void suspendReading() {
		setReadWanted(false);
	}

	private void setWriteWanted(boolean wanted) {
		synchronized (interestLock) {
			if (writeWanted != wanted) {
				writeWanted = wanted;
				updateInterest();
			}
		}
	}

	private void updateInterest() {
		if (selectionKey != null && selectionKey.isValid()) {
			int ops = (readWanted ? SelectionKey.OP_READ : 0) | (writeWanted ? SelectionKey.OP_WRITE : 0);
			try {
				if (selectionKey.interestOps() != ops) {
					selectionKey.interestOps(ops);
					selectionKey.selector().wakeup();
				}
			} catch (CancelledKeyException e) {
				// closed meanwhile
			}
		}
	}

	@Override
	public boolean isOpen() {
		return state == State.OPEN;
	}

	@Override
	public boolean isClosing() {
		return state == State.CLOSING;
	}

	@Override
	public boolean isClosed() {
		return state == State.CLOSED;
	}

	@Override
	public void acceptConnection() {
		if (draft != null) {
			draft.acceptConnection();
		}
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	public String getResourceDescriptor() {
		return draft == null ? "" : draft.getConnectionDataHeaders().getResourceDescriptor();
	}

	@Override
	public InetSocketAddress getRemoteSocketAddress() {
		return remoteAddress;
	}

	@Override
	public InetSocketAddress getLocalSocketAddress() {
		return localAddress;
	}

	@Override
	public String getTrueSocketAddress() {
		return remoteAddress.getAddress().getHostAddress();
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

	@Override
	public void addEventListener(SocketEventType event, ISocketEventHandler handler) {
		eventHandlers.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(handler);
	}

	@Override
	public void dispatchEvent(SocketEventType event) {
		List<ISocketEventHandler> handlers = eventHandlers.get(event);
		if (handlers != null) {
			for (ISocketEventHandler handler : handlers) {
				handler.onSocketEvent(event, this);
			}
		}
	}
}
