package com.nordara.urlrouter;

import com.nordara.sockets.protocols.DataProtocol;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A request target taken apart: the path's segments and the query's parameters.
 */
public final class URLAddress
{
	private final DataProtocol protocol;
	private final String domain;
	private final String resource;
	private final String [] appSegments;
	private final HashMap <String, URLParameter> parameters = new HashMap <> ();

	/**
	 * @param resource the path with its query, e.g. "/storm/v2/live?link=abc"
	 */
	public URLAddress (final DataProtocol protocol, final String domain, final String resource)
	{
		this.protocol = protocol;
		this.domain = domain;
		this.resource = resource;

		int queryStart = resource.indexOf ('?');
		String path = (queryStart < 0) ? resource : resource.substring (0, queryStart);

		// Empty segments ("//", a leading or trailing "/") are dropped.
		ArrayList <String> segments = new ArrayList <> ();
		for (String segment : path.split ("/"))
		{
			if (segment.length () > 0)
			{
				segments.add (segment);
			}
		}
		this.appSegments = segments.toArray (new String [0]);

		if (queryStart >= 0)
		{
			for (String pair : resource.substring (queryStart + 1).split ("&"))
			{
				if (pair.length () > 0)
				{
					int equals = pair.indexOf ('=');
					String name = (equals < 0) ? pair : pair.substring (0, equals);
					this.parameters.put (name, new URLParameter (name, (equals < 0) ? "" : pair.substring (equals + 1)));
				}
			}
		}
	}

	/**
	 * The path's segments, without the query; empty for "/".
	 */
	public String [] getAppSegments ()
	{
		return this.appSegments;
	}

	public HashMap <String, URLParameter> getParameters ()
	{
		return this.parameters;
	}

	public DataProtocol getProtocol ()
	{
		return this.protocol;
	}

	@Override
	public String toString ()
	{
		return this.protocol + "://" + this.domain + this.resource;
	}
}
