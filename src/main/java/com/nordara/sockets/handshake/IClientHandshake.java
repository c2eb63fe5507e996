package com.nordara.sockets.handshake;

/**
 * The client side adds the request target and the raw request text to the shared header access.
 */
public interface IClientHandshake extends IHandshakedata {
	/**
	 * Gets the descriptor of the handshake which is also called <code>Request-URI</code> in the specs
	 */
	String getResourceDescriptor();
	
	void setRAWHandshake(String handshake);
	
	String getRAWHandshake();
}
