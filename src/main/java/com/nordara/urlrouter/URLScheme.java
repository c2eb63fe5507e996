package com.nordara.urlrouter;

import com.nordara.urlrouter.element.RouteCallback;

public final class URLScheme
{
	private String originalScheme;
	private String [] segments;
	private RouteCallback routeCallback;
	private boolean isDirectory = false;

	public URLScheme (final String scheme, final Class <?> classReference, final String methodName) throws Exception
	{
		this (scheme, false, new RouteCallback (classReference, methodName));
	}

	public URLScheme (final String scheme, final Class <?> classReference, final String methodName, final boolean isDirectory) throws Exception
	{
		this (scheme, isDirectory, new RouteCallback (classReference, methodName));
	}

	/**
	 * The scheme must start with "/"; the rest is split into segments,
	 * which stay null for the root scheme.
	 */
	public URLScheme (String scheme, final boolean isDirectory, final RouteCallback routeCallback) throws Exception
	{
		this.originalScheme = scheme;
		this.routeCallback = routeCallback;
		this.isDirectory = isDirectory;

		// Empty schemes, or ones not starting with "/", reach the exception below; a null scheme
		// fails on length() first.
		if (scheme.length () > 0 && scheme.indexOf ("/") == 0)
		{
			scheme = scheme.substring (1);

			// Split drops trailing empty strings, so "/a/b/" gives ["a", "b"], while "/" leaves
			// segments null.
			this.segments = (scheme.length () > 0) ? scheme.split ("/") : null;

			return;
		}

		throw new Exception ("Incorrect scheme structure");
	}

	public RouteCallback getRouteCallback ()
	{
		return this.routeCallback;
	}

	/**
	 * True when the scheme also matches deeper paths (see SmartRouter).
	 */
	public boolean isDirectory ()
	{
		return this.isDirectory;
	}

	/**
	 * Null for the root scheme "/".
	 */
	public String [] getSegments ()
	{
		return this.segments;
	}
}
