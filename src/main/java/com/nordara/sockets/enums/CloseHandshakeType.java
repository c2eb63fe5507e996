package com.nordara.sockets.enums;

/**
 * Class which represents the type of a close handshake.
 */
public enum CloseHandshakeType
{
	/** There is no handshake at all. */
	NONE,
	/** This endpoint will send a close frame and close the TCP connection right after.*/
	ONEWAY,
	/** After this endpoint has send a close frame it will wait for the codes confirmation by the remote endpoint.*/
    TWOWAY
}
