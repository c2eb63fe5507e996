package com.nordara.sockets.exceptions;

/**
 * Bytes from the peer that break the rules of the connection's protocol. The close code tells the
 * peer why (1002 protocol error unless given).
 */
public class InvalidDataException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int closeCode;

	public InvalidDataException(String message) {
		this(1002, message);
	}

	public InvalidDataException(int closeCode, String message) {
		super(message);
		this.closeCode = closeCode;
	}

	public int getCloseCode() {
		return closeCode;
	}
}
