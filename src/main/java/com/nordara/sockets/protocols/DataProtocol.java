package com.nordara.sockets.protocols;

/**
 * The protocols a VHost can serve and a connection can speak.
 */
public enum DataProtocol {
	HTTP, WEBSOCKETS, RTMP
}
