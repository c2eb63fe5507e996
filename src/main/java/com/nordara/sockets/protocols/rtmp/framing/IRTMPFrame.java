package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

/**
 * One complete RTMP message; its payload is the message body without any chunk headers.
 */
public interface IRTMPFrame extends IFramedata {

	RTMPFrameType getRTMPFrameType();

	/**
	 * Sets the message stream id the frame is sent on.
	 */
	void setStreamID(int streamID);

	RTMPFrameHeader getHeader();
}
