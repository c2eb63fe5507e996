package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * An RTMP audio message: one FLV audio tag body.
 */
public class RTMPAudioFrame extends AbstractRTMPMediaFrame {

	/**
	 * @param timestamp the absolute timestamp in milliseconds
	 * @param timestampDelta the milliseconds since the message before it on its chunk stream
	 * @param frameDuration how many milliseconds the audio lasts; the message carries no field for it
	 */
	public RTMPAudioFrame(ByteBuffer payload, int chunkStreamID, int timestamp, int timestampDelta, int frameDuration) {
		super(RTMPFrameType.AUDIO, payload, chunkStreamID, timestamp, timestampDelta);
	}
}
