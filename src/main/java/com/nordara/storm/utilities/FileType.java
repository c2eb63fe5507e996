/*
 * Pairs a file extension with its content type in two private fields.
 */
package com.nordara.storm.utilities;

public class FileType
{
	private String extension;
	private String contentType;
}
