package com.nordara.sockets.drafts;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.ConnectionDataHeaders;
import com.nordara.sockets.protocols.http.HTTPFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain HTTP/1.1. A request is whole once its header and a body of Content-Length bytes have come,
 * over as many reads as it takes. The first request is the handshake that opens the connection;
 * every later one on the kept-alive connection is a frame holding the whole request, which
 * {@link #updateConnectionDataHeaders} makes the current one. Answers are written as they are.
 */
public class Draft_HTTP extends Draft {
	private static final byte[] HEADER_END = { '\r', '\n', '\r', '\n' };

	/** Bytes of a request not yet whole. */
	private byte[] pending = new byte[0];
	private volatile ConnectionDataHeaders headers = new ConnectionDataHeaders();
	private boolean isHandshakeComplete = false;

	@Override
	public DataProtocol getProtocolType() {
		return DataProtocol.HTTP;
	}

	@Override
	public List<IFramedata> translateFrame(ByteBuffer data) throws InvalidDataException {
		byte[] joined = Arrays.copyOf(pending, pending.length + data.remaining());
		data.get(joined, pending.length, data.remaining());
		pending = joined;

		List<IFramedata> frames = new ArrayList<>();
		int length;
		while ((length = requestLength(pending)) > 0) {
			byte[] request = Arrays.copyOf(pending, length);
			pending = Arrays.copyOfRange(pending, length, pending.length);
			ConnectionDataHeaders parsed = parseRequest(new String(request, StandardCharsets.UTF_8));
			parsed.setContent(Arrays.copyOfRange(request, indexOf(request, HEADER_END) + HEADER_END.length, request.length));
			if (!isHandshakeComplete) {
				headers = parsed;
				isHandshakeComplete = true;
			} else {
				frames.add(new HTTPFrame(request));
			}
		}
		return frames;
	}

	/**
	 * The length of the first whole request in the bytes, or 0 while it is not whole.
	 */
	static int requestLength(byte[] bytes) throws InvalidDataException {
		int headerEnd = indexOf(bytes, HEADER_END);
		if (headerEnd < 0) {
			return 0;
		}
		String header = new String(bytes, 0, headerEnd, StandardCharsets.ISO_8859_1);
		int contentLength = 0;
		for (String line : header.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				try {
					contentLength = Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					throw new InvalidDataException("Malformed Content-Length: " + line);
				}
				if (contentLength < 0 || contentLength > Integer.MAX_VALUE - headerEnd - HEADER_END.length) {
					throw new InvalidDataException("Malformed Content-Length: " + line);
				}
			}
		}
		int length = headerEnd + HEADER_END.length + contentLength;
		return bytes.length >= length ? length : 0;
	}

	private static int indexOf(byte[] bytes, byte[] pattern) {
		for (int i = 0; i + pattern.length <= bytes.length; i++) {
			int j = 0;
			while (j < pattern.length && bytes[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a whole request: the request line, the headers and the body after the blank line.
	 */
	public static ConnectionDataHeaders parseRequest(String raw) throws InvalidDataException {
		ConnectionDataHeaders request = new ConnectionDataHeaders();
		request.setRAWHandshake(raw);
		int headerEnd = raw.indexOf("\r\n\r\n");
		String[] lines = (headerEnd < 0 ? raw : raw.substring(0, headerEnd)).split("\r\n");
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length < 3 || !requestLine[2].startsWith("HTTP/")) {
			throw new InvalidDataException("Malformed request line: " + lines[0]);
		}
		request.setMethod(requestLine[0]);
		request.setResourceDescriptor(requestLine[1]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				request.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		if (headerEnd >= 0) {
			request.setContent(raw.substring(headerEnd + 4).getBytes(StandardCharsets.UTF_8));
		}
		return request;
	}

	/**
	 * Makes the request a kept-alive connection has just received (a frame translateFrame gave, so
	 * already read once) the current one: its target, headers and body.
	 */
	public static void updateConnectionDataHeaders(ISocketConnection conn, String raw) {
		try {
			((Draft_HTTP) conn.getDraft()).headers = parseRequest(raw);
		} catch (InvalidDataException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public ByteBuffer createBinaryFrame(IFramedata frame) {
		return frame.getPayloadData().duplicate();
	}

	@Override
	public boolean isHandshakeComplete() {
		return isHandshakeComplete;
	}

	@Override
	public IClientHandshake getClientHandshake() {
		return headers;
	}

	@Override
	public String getPayload() {
		return new String(headers.getContent(), StandardCharsets.UTF_8);
	}

	@Override
	public ConnectionDataHeaders getConnectionDataHeaders() {
		return headers;
	}
}
