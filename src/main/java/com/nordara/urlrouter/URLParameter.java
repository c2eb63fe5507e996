package com.nordara.urlrouter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * One query parameter as it stands in the address.
 */
public final class URLParameter
{
	private final String name;
	private final String value;

	public URLParameter (final String name, final String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName ()
	{
		return this.name;
	}

	public String getValue ()
	{
		return this.value;
	}

	/**
	 * The value with its %-escapes and "+" decoded (UTF-8).
	 */
	public String getDecodedValue ()
	{
		return URLDecoder.decode (this.value, StandardCharsets.UTF_8);
	}
}
