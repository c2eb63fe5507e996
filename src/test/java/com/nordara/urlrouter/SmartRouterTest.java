/*
 * Routes sample addresses through a StormRouter and records in Actions.last which static action
 * ran and with what parameters. In the URLScheme patterns, :name captures one path segment and
 * ?name a query parameter. The assertions show a literal segment winning over a parameter whatever
 * the registration order, a trailing slash being ignored, and paths with too few or too many
 * segments going to the 404 callback.
 */
package com.nordara.urlrouter;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.server.router.StormRouter;
import com.nordara.urlrouter.element.RouteCallback;

import java.util.HashMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SmartRouterTest {

    /**
     * The routes name these methods by string, so renaming one breaks its route without a compile
     * error.
     */
    public static class Actions {
        static String last;

        public static void appAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            // TreeMap sorts the keys, so the text compares reliably, e.g. {alias=a1, streamKey=k
            // y}.
            last = "app " + new TreeMap<>(parameters);
        }

        public static void listAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            last = "list " + new TreeMap<>(parameters);
        }

        public static void unknownAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            last = "404";
        }
    }

    private static String route(StormRouter router, String resource) throws Exception {
        // Reset first, so a request that calls no action returns null rather than the previous
        // result.
        Actions.last = null;
        router.proceed(null, new URLAddress(DataProtocol.HTTP, "localhost", resource));
        return Actions.last;
    }

    @Test
    void literalSegmentsWinAndParametersAreCaptured() throws Exception {
        StormRouter router = new StormRouter();
        router.setDefault404(new RouteCallback(Actions.class, "unknownAction"));
        router.addRoute(new URLScheme("/apps/:appName", Actions.class, "appAction"));
        // Registered after the :appName route, yet still chosen for /apps/app-list.
        router.addRoute(new URLScheme("/apps/app-list", Actions.class, "listAction"));
        router.addRoute(new URLScheme("/apps/:appName/streams/:stream", Actions.class, "appAction"));
        router.addRoute(new URLScheme("/alias/:alias/?streamKey", Actions.class, "appAction"));

        assertEquals("list {}", route(router, "/apps/app-list"));
        assertEquals("app {appName=live}", route(router, "/apps/live/"));
        assertEquals("app {appName=live, stream=cam 1}", route(router, "/apps/live/streams/cam 1"));
        // The query value is decoded, + to a space; the unlisted parameter other is not captured.
        assertEquals("app {alias=a1, streamKey=k y}", route(router, "/alias/a1?streamKey=k+y&other=1"));
        // Without a query the optional parameter is simply absent.
        assertEquals("app {alias=a1}", route(router, "/alias/a1"));
        assertEquals("404", route(router, "/apps/live/streams"));
        assertEquals("404", route(router, "/apps/live/streams/cam/x"));
    }
}
