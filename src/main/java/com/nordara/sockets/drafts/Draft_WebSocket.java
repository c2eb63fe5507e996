package com.nordara.sockets.drafts;

import com.nordara.sockets.enums.CloseHandshakeType;
import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.CloseFrame;
import com.nordara.sockets.framing.ControlFrame;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.ConnectionDataHeaders;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.protocols.websockets.framing.BinaryFrame;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.framing.TextFrame;
import com.nordara.sockets.protocols.websockets.framing.WebSocketFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.ServerHandshakeData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * WebSocket (RFC 6455), server or client side.
 * <p>
 * Server: the upgrade request completes the handshake and is routed like an HTTP request; the 101
 * answer goes out when the action calls acceptConnection(), or before the first message sent
 * without it. Client: {@link #createHandshakeRequest} is written first; the server's 101, with the
 * accept key checked, completes the handshake.
 * <p>
 * Fragmented messages come out joined as one text or binary frame; pings are answered here; a
 * close frame comes out for the connection to answer. A client masks every frame it sends, a
 * server none.
 */
public class Draft_WebSocket extends Draft {
	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final SecureRandom random = new SecureRandom();

	private final boolean isClient;
	/** Bytes read and not yet taken, from 0 to position. */
	private ByteBuffer pending = ByteBuffer.allocate(4096);
	private volatile boolean isHandshakeComplete = false;
	private volatile boolean isAccepted = false;
	private ConnectionDataHeaders request = new ConnectionDataHeaders();
	private ServerHandshakeData response;
	private String clientKey;

	/** The opcode and the parts so far of a fragmented message, null between messages. */
	private Opcode messageOpcode;
	private ByteArrayOutputStream messageParts;

	/**
	 * The server side.
	 */
	public Draft_WebSocket() {
		this(false);
	}

	public Draft_WebSocket(boolean isClient) {
		this.isClient = isClient;
	}

	@Override
	public DataProtocol getProtocolType() {
		return DataProtocol.WEBSOCKETS;
	}

	/**
	 * The client's upgrade request for the resource (path and query) on the host.
	 */
	public ByteBuffer createHandshakeRequest(String host, String resource) {
		byte[] key = new byte[16];
		random.nextBytes(key);
		clientKey = Base64.getEncoder().encodeToString(key);
		String text = "GET " + resource + " HTTP/1.1\r\n"
				+ "Host: " + host + "\r\n"
				+ "Upgrade: websocket\r\n"
				+ "Connection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: " + clientKey + "\r\n"
				+ "Sec-WebSocket-Version: 13\r\n\r\n";
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public List<IFramedata> translateFrame(ByteBuffer data) throws InvalidDataException {
		if (pending.remaining() < data.remaining()) {
			ByteBuffer larger = ByteBuffer.allocate(Math.max(pending.capacity() * 2, pending.position() + data.remaining()));
			pending.flip();
			pending = larger.put(pending);
		}
		pending.put(data);
		pending.flip();

		List<IFramedata> frames = new ArrayList<>();
		try {
			if (!isHandshakeComplete && !readHandshake()) {
				return frames;
			}
			while (readFrame(frames)) {
				// every whole frame is taken
			}
		} finally {
			pending.compact();
		}
		return frames;
	}

	/**
	 * Takes the upgrade request (server) or the answer to it (client) once its header is whole.
	 */
	private boolean readHandshake() throws InvalidDataException {
		String text = new String(pending.array(), 0, pending.limit(), StandardCharsets.ISO_8859_1);
		int headerEnd = text.indexOf("\r\n\r\n");
		if (headerEnd < 0) {
			return false;
		}
		pending.position(headerEnd + 4);
		String header = text.substring(0, headerEnd);

		if (isClient) {
			response = new ServerHandshakeData();
			String[] lines = header.split("\r\n");
			String[] statusLine = lines[0].split(" ", 3);
			if (statusLine.length < 2 || !statusLine[1].equals("101")) {
				throw new InvalidDataException("Upgrade refused: " + lines[0]);
			}
			response.setHttpStatus((short) 101);
			response.setHttpStatusMessage(statusLine.length > 2 ? statusLine[2] : "");
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					response.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
				}
			}
			if (!acceptKey(clientKey).equals(response.getFieldValue("Sec-WebSocket-Accept"))) {
				throw new InvalidDataException("Wrong Sec-WebSocket-Accept in the upgrade answer");
			}
			isAccepted = true;
		} else {
			request = Draft_HTTP.parseRequest(header + "\r\n\r\n");
			if (!request.hasFieldValue("Sec-WebSocket-Key")) {
				throw new InvalidDataException("Upgrade request without Sec-WebSocket-Key");
			}
		}
		isHandshakeComplete = true;
		return true;
	}

	/**
	 * Takes one whole frame from the pending bytes, if there is one.
	 */
	private boolean readFrame(List<IFramedata> frames) throws InvalidDataException {
		int start = pending.position();
		if (pending.remaining() < 2) {
			return false;
		}
		int first = pending.get() & 0xFF;
		int second = pending.get() & 0xFF;
		boolean fin = (first & 0x80) != 0;
		Opcode opcode = toOpcode(first & 0x0F);
		boolean masked = (second & 0x80) != 0;
		long length = second & 0x7F;
		int extra = (length == 126 ? 2 : length == 127 ? 8 : 0) + (masked ? 4 : 0);
		if (pending.remaining() < extra) {
			pending.position(start);
			return false;
		}
		if (length == 126) {
			length = pending.getShort() & 0xFFFF;
		} else if (length == 127) {
			length = pending.getLong();
		}
		if (length < 0 || length > Integer.MAX_VALUE - 16) {
			throw new InvalidDataException(1009, "Frame too large: " + length);
		}
		byte[] mask = new byte[4];
		if (masked) {
			pending.get(mask);
		}
		if (pending.remaining() < length) {
			pending.position(start);
			return false;
		}
		byte[] payload = new byte[(int) length];
		pending.get(payload);
		if (masked) {
			for (int i = 0; i < payload.length; i++) {
				payload[i] ^= mask[i % 4];
			}
		}
		takeFrame(fin, opcode, payload, frames);
		return true;
	}

	private void takeFrame(boolean fin, Opcode opcode, byte[] payload, List<IFramedata> frames) throws InvalidDataException {
		switch (opcode) {
			case PING:
				if (connection.isOpen()) {
					ControlFrame pong = new ControlFrame(Opcode.PONG);
					pong.setPayload(ByteBuffer.wrap(payload));
					connection.write(createBinaryFrame(pong));
				}
				break;
			case PONG:
				break;
			case CLOSING:
				CloseFrame close = new CloseFrame();
				close.setPayload(ByteBuffer.wrap(payload));
				frames.add(close);
				break;
			case CONTINUOUS:
				if (messageParts == null) {
					throw new InvalidDataException("Continuation frame without a message");
				}
				messageParts.writeBytes(payload);
				if (fin) {
					frames.add(createMessage(messageOpcode, messageParts.toByteArray()));
					messageParts = null;
				}
				break;
			default:
				if (messageParts != null) {
					throw new InvalidDataException("New message inside a fragmented one");
				}
				if (fin) {
					frames.add(createMessage(opcode, payload));
				} else {
					messageOpcode = opcode;
					messageParts = new ByteArrayOutputStream();
					messageParts.writeBytes(payload);
				}
		}
	}

	private static WebSocketFrame createMessage(Opcode opcode, byte[] payload) {
		WebSocketFrame frame = (opcode == Opcode.TEXT) ? new TextFrame() : new BinaryFrame();
		frame.setPayload(ByteBuffer.wrap(payload));
		return frame;
	}

	private static Opcode toOpcode(int code) throws InvalidDataException {
		switch (code) {
			case 0: return Opcode.CONTINUOUS;
			case 1: return Opcode.TEXT;
			case 2: return Opcode.BINARY;
			case 8: return Opcode.CLOSING;
			case 9: return Opcode.PING;
			case 10: return Opcode.PONG;
			default: throw new InvalidDataException("Unknown opcode: " + code);
		}
	}

	private static int toCode(Opcode opcode) {
		switch (opcode) {
			case CONTINUOUS: return 0;
			case TEXT: return 1;
			case CLOSING: return 8;
			case PING: return 9;
			case PONG: return 10;
			default: return 2;
		}
	}

	/**
	 * The frame's payload from its position to its limit, as a whole message (or the fragment the
	 * frame's fin says); binary unless the frame is a WebSocket frame with another opcode.
	 */
	@Override
	public ByteBuffer createBinaryFrame(IFramedata frame) {
		Opcode opcode = (frame instanceof IWebSocketFrame) ? ((IWebSocketFrame) frame).getOpcode() : Opcode.BINARY;
		boolean fin = !(frame instanceof WebSocketFrame) || ((WebSocketFrame) frame).isFin();
		ByteBuffer payload = (frame.getPayloadData() == null) ? ByteBuffer.allocate(0) : frame.getPayloadData().duplicate();
		int length = payload.remaining();

		ByteBuffer out = ByteBuffer.allocate(14 + length);
		out.put((byte) ((fin ? 0x80 : 0) | toCode(opcode)));
		int maskBit = isClient ? 0x80 : 0;
		if (length <= 125) {
			out.put((byte) (maskBit | length));
		} else if (length <= 0xFFFF) {
			out.put((byte) (maskBit | 126)).putShort((short) length);
		} else {
			out.put((byte) (maskBit | 127)).putLong(length);
		}
		if (isClient) {
			byte[] mask = new byte[4];
			random.nextBytes(mask);
			out.put(mask);
			for (int i = 0; i < length; i++) {
				out.put((byte) (payload.get() ^ mask[i % 4]));
			}
		} else {
			out.put(payload);
		}
		out.flip();
		return out;
	}

	/**
	 * A text message; a server that has not answered the upgrade yet answers it first.
	 */
	@Override
	public ByteBuffer createTextMessage(String text) {
		acceptConnection();
		TextFrame frame = new TextFrame();
		frame.setPayload(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
		return createBinaryFrame(frame);
	}

	/**
	 * A binary message; a server that has not answered the upgrade yet answers it first.
	 */
	@Override
	public ByteBuffer createBinaryMessage(ByteBuffer data) {
		acceptConnection();
		BinaryFrame frame = new BinaryFrame();
		frame.setPayload(data);
		return createBinaryFrame(frame);
	}

	/**
	 * Server side: writes the 101 answer to the upgrade request, once.
	 */
	@Override
	public synchronized void acceptConnection() {
		if (isClient || isAccepted || !isHandshakeComplete) {
			return;
		}
		ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
		builder.setStatus("HTTP/1.1 101 Switching Protocols");
		builder.addHeader("Upgrade", "websocket");
		builder.addHeader("Connection", "Upgrade");
		builder.addHeader("Sec-WebSocket-Accept", acceptKey(request.getFieldValue("Sec-WebSocket-Key")));
		connection.write(ByteBuffer.wrap(builder.getHeader()));
		isAccepted = true;
	}

	private static String acceptKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isHandshakeComplete() {
		return isHandshakeComplete;
	}

	/**
	 * TWOWAY once the WebSocket is open on both sides; before the 101 the socket just closes.
	 */
	@Override
	public CloseHandshakeType getCloseHandshakeType() {
		return isAccepted ? CloseHandshakeType.TWOWAY : CloseHandshakeType.NONE;
	}

	/**
	 * Server side: the upgrade request.
	 */
	@Override
	public IClientHandshake getClientHandshake() {
		return isClient ? null : request;
	}

	/**
	 * Client side: the server's answer, once read.
	 */
	public ServerHandshakeData getServerHandshake() {
		return response;
	}

	/**
	 * Server side: the upgrade request's headers (User-Agent, Origin, ...).
	 */
	@Override
	public ConnectionDataHeaders getConnectionDataHeaders() {
		return request;
	}
}
