package com.nordara.sockets.protocols.http.builders;

import java.nio.charset.StandardCharsets;

/**
 * Builds the status line and headers of an HTTP answer, ending with the blank line. The status
 * is "HTTP/1.1 200 OK" unless set.
 */
public class ResponseHeaderBuilder {
	private String status = "HTTP/1.1 200 OK";
	private final StringBuilder headers = new StringBuilder();

	public void setStatus(String status) {
		this.status = status;
	}

	public void addHeader(String name, String value) {
		headers.append(name).append(": ").append(value).append("\r\n");
	}

	public void addHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public byte[] getHeader() {
		return (status + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8);
	}
}
