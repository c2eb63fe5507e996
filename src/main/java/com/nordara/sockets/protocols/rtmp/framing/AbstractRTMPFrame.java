/*
 * Holds what every RTMP frame shares: a header built from the frame type and its chunk and message
 * stream ids, and the message body. Type lookups and stream id changes go through that header, and
 * the payload buffer passed in is kept and handed back as the same object.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * Holds the header and the payload that every RTMP frame has.
 */
public abstract class AbstractRTMPFrame implements IRTMPFrame {

	private final RTMPFrameHeader header;
	private final ByteBuffer payload;

	protected AbstractRTMPFrame(RTMPFrameType frameType, int chunkStreamID, int messageStreamID, ByteBuffer payload) {
		this.header = new RTMPFrameHeader(frameType, chunkStreamID, messageStreamID);
		this.payload = payload;
	}

	@Override
	public ByteBuffer getPayloadData() {
		return payload;
	}

	@Override
	public DataProtocol getDataProtocol() {
		return DataProtocol.RTMP;
	}

	@Override
	public RTMPFrameType getRTMPFrameType() {
		return header.getFrameType();
	}

	@Override
	public void setStreamID(int streamID) {
		// Only the message stream id can change here, because the header fixes the chunk stream id
		// when it is built.
		header.setMessageStreamID(streamID);
	}

	@Override
	public RTMPFrameHeader getHeader() {
		return header;
	}
}
