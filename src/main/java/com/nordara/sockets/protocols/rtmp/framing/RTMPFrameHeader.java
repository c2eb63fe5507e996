package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

/**
 * The message header of an RTMP frame: its type, the chunk stream it travels on, the message
 * stream it belongs to, and its absolute timestamp with the delta from the message before it on
 * the same chunk stream.
 */
public class RTMPFrameHeader {

	private final RTMPFrameType frameType;
	private final int chunkStreamID;
	private int messageStreamID;
	private int timestamp;
	private int timestampDelta;

	public RTMPFrameHeader(RTMPFrameType frameType, int chunkStreamID, int messageStreamID) {
		this.frameType = frameType;
		this.chunkStreamID = chunkStreamID;
		this.messageStreamID = messageStreamID;
	}

	public RTMPFrameType getFrameType() {
		return frameType;
	}

	/**
	 * The chunk stream id (the name is spelled as its callers use it).
	 */
	public int getChunkSteamID() {
		return chunkStreamID;
	}

	public int getMessageStreamID() {
		return messageStreamID;
	}

	public void setMessageStreamID(int messageStreamID) {
		this.messageStreamID = messageStreamID;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getTimestampDelta() {
		return timestampDelta;
	}

	public void setTimestampDelta(int timestampDelta) {
		this.timestampDelta = timestampDelta;
	}
}
