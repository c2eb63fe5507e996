package com.nordara.sockets.protocols.websockets.handshake;

/**
 * The server's answer to a WebSocket upgrade, as the client reads it.
 */
public interface IServerHandshake extends com.nordara.sockets.handshake.IServerHandshake {
}
