package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * An RTMP audio message: one FLV audio tag body. It goes out on message stream 1, the stream
 * that createStream hands out, unless setStreamID says otherwise.
 */
public class RTMPAudioFrame extends AbstractRTMPFrame {

	private final int frameDuration;

	/**
	 * @param timestamp the absolute timestamp in milliseconds
	 * @param timestampDelta the milliseconds since the message before it on its chunk stream
	 * @param frameDuration how many milliseconds the audio lasts, 0 when unknown
	 */
	public RTMPAudioFrame(ByteBuffer payload, int chunkStreamID, int timestamp, int timestampDelta, int frameDuration) {
		super(RTMPFrameType.AUDIO, chunkStreamID, 1, payload);
		getHeader().setTimestamp(timestamp);
		getHeader().setTimestampDelta(timestampDelta);
		this.frameDuration = frameDuration;
	}

	public Integer getTimestamp() {
		return getHeader().getTimestamp();
	}

	public Integer getTimestampDelta() {
		return getHeader().getTimestampDelta();
	}

	public int getFrameDuration() {
		return frameDuration;
	}
}
