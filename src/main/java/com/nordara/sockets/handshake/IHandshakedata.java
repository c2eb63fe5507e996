package com.nordara.sockets.handshake;

import java.util.Iterator;

/**
 * Interface for the basic readable functions every handshake contains
 */
public interface IHandshakedata {
	/**
	 * Iterator to go trough all http header fields.<br>
	 * This Iterator is backed by a underlying Map.<br>
	 *
	 * @return Returns an <code>Iterator</code> for all http header values
	 */
	Iterator<String> iterateHttpFields();

	/**
	 * Getter to return the value for the given http header.
	 *
	 * @param name Name of the http header
	 *
	 * @return null if the value for the http header wasn't found or the value itself
	 */
	String getFieldValue(String name);

	/**
	 * Returns the bytes from the handshake content
	 *
	 * @return A byte array which represents the content.
	 */
	byte[] getContent();

	/**
	 * Returns if there are http headers with the given name
	 *
	 * @param name Name of the http header
	 *
	 * @return true if the handshake contains the given name
	 */
	boolean hasFieldValue(String name);
}
