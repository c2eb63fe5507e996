package com.nordara.sockets;

import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;

/**
 * The sink a connection reports to. onOpen comes once, when the draft's opening handshake is
 * complete; onClose comes once, and only after onOpen. onOpen and onMessage are called on the
 * thread that reads the connection, onClose on the one that closes it.
 */
public interface ISocketListener {

	/**
	 * @param handshake the request that opened the connection, null for a protocol without one
	 */
	void onOpen(ISocketConnection conn, IClientHandshake handshake);

	void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol);

	void onClose(ISocketConnection conn, int code, String reason, boolean remote);

	void onError(ISocketConnection conn, Exception ex);
}
