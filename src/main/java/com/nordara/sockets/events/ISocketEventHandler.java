/*
 * Callback that receives a socket event type with the connection it concerns.
 */
package com.nordara.sockets.events;

import com.nordara.sockets.ISocketConnection;

public interface ISocketEventHandler {
	void onSocketEvent(SocketEventType event, ISocketConnection conn);
}
