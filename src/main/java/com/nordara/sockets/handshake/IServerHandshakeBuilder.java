/*
 * Writable server handshake that can also set the HTTP status code and message.
 */
package com.nordara.sockets.handshake;

public interface IServerHandshakeBuilder extends IHandshakeBuilder, IServerHandshake {
    void setHttpStatus(short status);

    void setHttpStatusMessage(String message);
}
