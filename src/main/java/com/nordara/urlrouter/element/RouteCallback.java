package com.nordara.urlrouter.element;

import com.nordara.sockets.ISocketConnection;
import com.nordara.urlrouter.URLAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A controller's static action, static void name(ISocketConnection, HashMap&lt;String, String&gt;,
 * URLAddress), found when the route is made.
 */
public final class RouteCallback
{
	private final Method method;

	/**
	 * @throws IllegalArgumentException when the class has no such public static action
	 */
	public RouteCallback (final Class <?> classReference, final String methodName)
	{
		try
		{
			this.method = classReference.getMethod (methodName, ISocketConnection.class, HashMap.class, URLAddress.class);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException ("No action " + classReference.getName () + "." + methodName, e);
		}
	}

	/**
	 * Calls the action; what the action throws is thrown on.
	 */
	public void call (final ISocketConnection connection, final HashMap <String, String> parameters, final URLAddress address) throws Exception
	{
		try
		{
			this.method.invoke (null, connection, parameters, address);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause () instanceof Exception)
			{
				throw (Exception) e.getCause ();
			}
			throw e;
		}
	}
}
