/*
 * Writable handshake data: sets the body bytes and stores header fields by name.
 */
package com.nordara.sockets.handshake;

public interface IHandshakeBuilder extends IHandshakedata {
	
	void setContent(byte[] content);
	
	void put(String name, String value);
}
