package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.framing.IFramedata;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * One connection, whatever protocol its draft speaks: its state, its output and what is attached
 * to it.
 */
public interface ISocketConnection {

	/**
	 * Closes the connection; a protocol with a closing handshake (WebSocket) sends its close
	 * message first and the socket goes down once the peer answers.
	 */
	void close();

	/**
	 * True while the socket is connected and not closing.
	 */
	boolean isOpen();

	boolean isClosing();

	boolean isClosed();

	/**
	 * Sends the answer that opens a WebSocket (101 Switching Protocols); other protocols need none.
	 */
	void acceptConnection();

	/**
	 * A text message: a text frame on WebSocket, the UTF-8 bytes as they are on HTTP.
	 */
	void send(String text);

	/**
	 * A binary message: a binary frame on WebSocket, the bytes as they are on HTTP (a whole
	 * answer from HTTPResponseBuilder).
	 */
	void send(ByteBuffer data);

	/**
	 * Writes bytes that are already framed, unchanged, from their position to their limit.
	 */
	void write(ByteBuffer data);

	/**
	 * Encodes one frame with the connection's draft and writes it.
	 */
	void sendFrame(IFramedata frame);

	/**
	 * The protocol the connection speaks; null until the first bytes have told it.
	 */
	Draft getDraft();

	/**
	 * The request target (path and query) of the request that opened the connection, or of the
	 * latest request on a kept-alive HTTP connection.
	 */
	String getResourceDescriptor();

	InetSocketAddress getRemoteSocketAddress();

	InetSocketAddress getLocalSocketAddress();

	/**
	 * The remote peer's IP address as text.
	 */
	String getTrueSocketAddress();

	/**
	 * Attaches the wrapper that takes the connection's messages and calls its onWrapperAttach at
	 * once, on the calling thread.
	 */
	void attachSocketWrapper(ISocketWrapper socketWrapper);

	ISocketWrapper getSocketWrapper();

	boolean hasSocketWrapper();

	/**
	 * An application takes the connection's messages before a wrapper does; null detaches it.
	 */
	void setSocketApplication(ISocketApplication socketApplication);

	ISocketApplication getSocketApplication();

	boolean hasSocketApplication();

	/**
	 * The sink the connection reports its opening, messages, closing and errors to.
	 */
	ISocketListener getSocketListener();

	void addEventListener(SocketEventType event, ISocketEventHandler handler);

	/**
	 * Calls every handler added for the event.
	 */
	void dispatchEvent(SocketEventType event);
}
