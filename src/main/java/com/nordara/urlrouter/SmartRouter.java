package com.nordara.urlrouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Matches addresses against the schemes added. In a scheme, ":name" takes one segment into the
 * parameters under that name; "?name" takes the query parameter of that name and is no segment; a
 * directory scheme also matches deeper paths, its last segment then taking the address's last.
 * Where several schemes match, a literal segment wins over ":name" at the first place they differ,
 * and a scheme of exact length over a directory scheme.
 */
public class SmartRouter
{
	private final CopyOnWriteArrayList <URLScheme> routes = new CopyOnWriteArrayList <> ();

	public void addRoute (final URLScheme scheme)
	{
		this.routes.add (scheme);
	}

	/**
	 * The scheme that matches the address best, its captures put into parameters; null when none
	 * matches (the root "/" matches no scheme here).
	 */
	protected URLScheme findRoute (final URLAddress address, final HashMap <String, String> parameters)
	{
		URLScheme best = null;
		HashMap <String, String> bestParameters = null;

		for (URLScheme scheme : this.routes)
		{
			HashMap <String, String> captured = new HashMap <> ();
			if (matches (scheme, address, captured) && (best == null || isMoreSpecific (scheme, best)))
			{
				best = scheme;
				bestParameters = captured;
			}
		}

		if (best != null)
		{
			parameters.putAll (bestParameters);
		}
		return best;
	}

	private static boolean matches (final URLScheme scheme, final URLAddress address, final HashMap <String, String> captured)
	{
		if (scheme.getSegments () == null)
		{
			return false;
		}
		String [] pattern = pathSegments (scheme);
		String [] path = address.getAppSegments ();
		if (pattern.length == 0 || (scheme.isDirectory () ? path.length < pattern.length : path.length != pattern.length))
		{
			return false;
		}

		for (int i = 0; i < pattern.length; i++)
		{
			String value = (scheme.isDirectory () && i == pattern.length - 1) ? path [path.length - 1] : path [i];
			if (pattern [i].startsWith (":"))
			{
				captured.put (pattern [i].substring (1), value);
			}
			else if (!pattern [i].equals (value))
			{
				return false;
			}
		}

		for (String segment : scheme.getSegments ())
		{
			URLParameter parameter = segment.startsWith ("?") ? address.getParameters ().get (segment.substring (1)) : null;
			if (parameter != null)
			{
				captured.put (parameter.getName (), parameter.getDecodedValue ());
			}
		}
		return true;
	}

	private static boolean isMoreSpecific (final URLScheme candidate, final URLScheme current)
	{
		if (candidate.isDirectory () != current.isDirectory ())
		{
			return !candidate.isDirectory ();
		}
		String [] a = pathSegments (candidate);
		String [] b = pathSegments (current);
		for (int i = 0; i < Math.min (a.length, b.length); i++)
		{
			boolean literalA = !a [i].startsWith (":");
			boolean literalB = !b [i].startsWith (":");
			if (literalA != literalB)
			{
				return literalA;
			}
		}
		return a.length > b.length;
	}

	/**
	 * The scheme's segments without its "?name" ones.
	 */
	private static String [] pathSegments (final URLScheme scheme)
	{
		ArrayList <String> segments = new ArrayList <> ();
		for (String segment : scheme.getSegments ())
		{
			if (!segment.startsWith ("?"))
			{
				segments.add (segment);
			}
		}
		return segments.toArray (new String [0]);
	}
}
