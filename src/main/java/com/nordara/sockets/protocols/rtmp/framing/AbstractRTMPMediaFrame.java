package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * An RTMP audio or video message: one FLV tag body with its absolute timestamp and the
 * milliseconds since the message before it on its chunk stream. It goes out on message stream 1,
 * the stream that createStream hands out, unless setStreamID says otherwise.
 */
public abstract class AbstractRTMPMediaFrame extends AbstractRTMPFrame {

	protected AbstractRTMPMediaFrame(RTMPFrameType type, ByteBuffer payload, int chunkStreamID, int timestamp, int timestampDelta) {
		super(type, chunkStreamID, 1, payload);
		getHeader().setTimestamp(timestamp);
		getHeader().setTimestampDelta(timestampDelta);
	}

	public Integer getTimestamp() {
		return getHeader().getTimestamp();
	}

	public Integer getTimestampDelta() {
		return getHeader().getTimestampDelta();
	}
}
