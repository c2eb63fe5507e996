package com.nordara.sockets.framing;

import com.nordara.sockets.protocols.DataProtocol;

import java.nio.ByteBuffer;

/**
 * One unit of data taken from or given to a connection, whatever its protocol. The payload is a
 * heap buffer whose backing array holds exactly the payload.
 */
public interface IFramedata {
	ByteBuffer getPayloadData();

	DataProtocol getDataProtocol();
}
