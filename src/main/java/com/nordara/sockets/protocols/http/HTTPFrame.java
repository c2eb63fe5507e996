package com.nordara.sockets.protocols.http;

import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;

import java.nio.ByteBuffer;

/**
 * One whole HTTP request (request line, headers and body) as it came, or bytes to send as they are.
 */
public class HTTPFrame implements IFramedata {
	private final ByteBuffer payload;

	public HTTPFrame(byte[] payload) {
		this.payload = ByteBuffer.wrap(payload);
	}

	@Override
	public ByteBuffer getPayloadData() {
		return payload;
	}

	@Override
	public DataProtocol getDataProtocol() {
		return DataProtocol.HTTP;
	}
}
