package com.nordara.storm.server.router;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;
import com.nordara.urlrouter.element.RouteCallback;

import java.util.HashMap;

/**
 * The server's router: "/" goes to the home route, a matching scheme to its action, anything else
 * to the 404 route, and every request of a connection accepted while access was restricted to the
 * 503 route.
 */
public class StormRouter extends SmartRouter
{
	private RouteCallback default404;
	private RouteCallback default503;
	private RouteCallback homeRoute;

	public void setDefault404(RouteCallback callback)
	{
		this.default404 = callback;
	}

	public void setDefault503(RouteCallback callback)
	{
		this.default503 = callback;
	}

	public void setHomeRoute(RouteCallback callback)
	{
		this.homeRoute = callback;
	}

	/**
	 * Calls the action the address leads to; what the action throws is thrown on.
	 */
	public void proceed(ISocketConnection conn, URLAddress address) throws Exception
	{
		HashMap<String, String> parameters = new HashMap<>();
		RouteCallback callback;

		if (conn instanceof SocketConnectionImpl && ((SocketConnectionImpl) conn).isAccessRestricted())
		{
			callback = default503;
		}
		else if (address.getAppSegments().length == 0)
		{
			callback = homeRoute;
		}
		else
		{
			URLScheme scheme = findRoute(address, parameters);
			callback = (scheme != null) ? scheme.getRouteCallback() : default404;
		}

		callback.call(conn, parameters, address);
	}
}
