package com.nordara.sockets.protocols.websockets.handshake;

/**
 * The request that opens a connection (an HTTP request or a WebSocket upgrade), as the server
 * reads it.
 */
public interface IClientHandshake extends com.nordara.sockets.handshake.IClientHandshake {
}
