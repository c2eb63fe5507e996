package com.nordara.sockets.handshake;

/**
 * The server side adds the HTTP status code and message to the shared header access.
 */
public interface IServerHandshake extends IHandshakedata {

	/**
	 * Returns the http status code
	 */
	short getHttpStatus();

    /**
     * Returns the http status message
     */
    String getHttpStatusMessage();

}
