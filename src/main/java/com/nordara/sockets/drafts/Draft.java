package com.nordara.sockets.drafts;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.enums.CloseHandshakeType;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.ConnectionDataHeaders;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The protocol one connection speaks. A connection owns one draft and feeds it what it reads:
 * <ol>
 * <li>When the connection takes the draft it calls {@link #setSocketConnection}; the draft writes
 * what its protocol answers by itself (handshakes, acknowledgements, pongs) through
 * {@code connection.write(ByteBuffer)}.</li>
 * <li>Every read goes to {@link #translateFrame}, in arrival order; the draft keeps what does not
 * yet make a whole frame and returns the frames that are complete.</li>
 * <li>After each call the connection asks {@link #isHandshakeComplete}; the first time it is true
 * the connection reports onOpen (with {@link #getClientHandshake}) before it hands on the frames
 * that call returned. onClose is reported only after onOpen.</li>
 * <li>Outgoing frames go through {@link #createBinaryFrame}; the connection makes encoding and
 * queueing one step, so frames of one connection never interleave.</li>
 * </ol>
 */
public abstract class Draft {

	protected ISocketConnection connection;

	/**
	 * Called by the connection when it takes this draft, before any bytes are translated.
	 */
	public void setSocketConnection(ISocketConnection connection) {
		this.connection = connection;
	}

	public abstract DataProtocol getProtocolType();

	/**
	 * Takes the next bytes read from the socket. The buffer is only lent for the call: bytes the
	 * draft keeps must be copied.
	 *
	 * @return the frames these bytes complete, possibly none
	 * @throws InvalidDataException when the bytes break the protocol; the connection then closes
	 */
	public abstract List<IFramedata> translateFrame(ByteBuffer data) throws InvalidDataException;

	/**
	 * The wire bytes of one outgoing frame, at position 0.
	 */
	public abstract ByteBuffer createBinaryFrame(IFramedata frame);

	/**
	 * True once the protocol's opening handshake is done (an HTTP request read, a WebSocket upgrade
	 * read, the RTMP handshake exchanged); it never turns false again.
	 */
	public abstract boolean isHandshakeComplete();

	/**
	 * The request that opened the connection, handed to onOpen; null for a protocol without one.
	 */
	public IClientHandshake getClientHandshake() {
		return null;
	}

	/**
	 * The body of the current HTTP request; null for a protocol without one.
	 */
	public String getPayload() {
		return null;
	}

	/**
	 * The current request (headers, target, body): the opening one, on a kept-alive HTTP connection
	 * the latest; empty for a protocol without requests.
	 */
	public ConnectionDataHeaders getConnectionDataHeaders() {
		return new ConnectionDataHeaders();
	}

	/**
	 * The wire bytes of a text message sent with connection.send(String); by default its UTF-8
	 * bytes as they are.
	 */
	public ByteBuffer createTextMessage(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The wire bytes of a binary message sent with connection.send(ByteBuffer); by default the
	 * bytes as they are.
	 */
	public ByteBuffer createBinaryMessage(ByteBuffer data) {
		return data;
	}

	/**
	 * Called by the connection's acceptConnection(); only a WebSocket has an answer to send.
	 */
	public void acceptConnection() {
	}

	/**
	 * How the protocol closes. NONE (the default) closes the socket at once. TWOWAY: the
	 * connection's close() writes the close frame the draft encodes from a close control frame
	 * (code and reason) and waits for the peer's; a close frame the peer sends comes out of
	 * translateFrame, and the connection answers it and closes.
	 */
	public CloseHandshakeType getCloseHandshakeType() {
		return CloseHandshakeType.NONE;
	}
}
