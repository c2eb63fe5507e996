package com.nordara.sockets;

import com.nordara.sockets.framing.IFramedata;

/**
 * Takes over a connection once an action has attached it: the connection's messages, its closing
 * and its errors go here.
 */
public interface ISocketWrapper {

	/**
	 * Called by attachSocketWrapper, on the attaching thread, before it returns.
	 */
	void onWrapperAttach(ISocketConnection conn);

	void onSocketMessage(IFramedata frame);

	void onSocketClose(int code, String reason, boolean remote);

	void onSocketClosing(int code, String reason, boolean remote);

	void onSocketError(Exception e);

	ISocketConnection getSocketConnection();
}
