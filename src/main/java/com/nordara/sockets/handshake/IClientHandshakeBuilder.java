/*
 * Adds setters for the request's resource descriptor and method to client handshake data.
 */
package com.nordara.sockets.handshake;

public interface IClientHandshakeBuilder extends IHandshakeBuilder, IClientHandshake {
	
	void setResourceDescriptor(String resourceDescriptor);
	void setMethod(String method);
	
}
