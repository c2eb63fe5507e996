package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Codec;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * An AMF0 data message such as [@setDataFrame,] onMetaData, {properties}. ECMA arrays decode as
 * maps.
 */
public class RTMPDataAMF0Frame extends AbstractRTMPFrame {

	private final List<Object> object;

	/**
	 * A data message to send on the given chunk and message stream.
	 */
	public RTMPDataAMF0Frame(List<Object> object, int chunkStreamID, int messageStreamID) {
		super(RTMPFrameType.DATA_AMF0, chunkStreamID, messageStreamID, ByteBuffer.wrap(Amf0Codec.encode(object)));
		this.object = object;
	}

	/**
	 * A received data message, decoded from its payload; malformed AMF0 throws
	 * IllegalArgumentException.
	 */
	public RTMPDataAMF0Frame(ByteBuffer payload, int chunkStreamID) {
		super(RTMPFrameType.DATA_AMF0, chunkStreamID, 0, payload);
		this.object = Amf0Codec.decode(payload.duplicate());
	}

	public List<Object> getObject() {
		return object;
	}
}
