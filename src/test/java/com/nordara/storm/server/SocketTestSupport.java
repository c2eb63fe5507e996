/*
 * Builds the pieces the socket tests share: a start of the thread pools that runs only once,
 * VHostSettings parsed from generated XML, a HostSocketUnit subclass that passes every HTTP
 * request through a StormRouter to TestController actions, and helpers that write raw HTTP
 * requests and read one answer. Tests call startPools before they make units, because the routed
 * unit hands its WebSocket messages and close events to ThreadPoolManager's worker threads. The
 * first request on a connection arrives through onOpen and later ones through onMessage, and both
 * end in route.
 */
package com.nordara.storm.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.drafts.Draft_HTTP;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.storm.Config;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.server.router.StormRouter;
import com.nordara.storm.server.threads.executors.CloseEventExecutor;
import com.nordara.storm.server.threads.executors.WSPacketExecutor;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;
import com.nordara.urlrouter.element.RouteCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Socket units on 127.0.0.1 whose connections are routed as StormStreamingServer routes them, with
 * test routes.
 */
public class SocketTestSupport {
    /**
     * Set once, under the class lock, by startPools, so several test classes in one JVM initialize
     * the pools only one time.
     */
    private static boolean poolsStarted = false;

    /** ThreadPoolManager with the thread settings of a default config. */
    static synchronized void startPools() throws IOException {
        if (!poolsStarted) {
            // The server config is read from a fresh, empty temporary folder used as its root.
            Path root = Files.createTempDirectory("storm-sockets");
            Config.readServerConfig(root.toString());
            ThreadPoolManager.initialize();
            poolsStarted = true;
        }
    }

    static VHostSettings vhost(String protocols, String certificatePath, String password) throws Exception {
        // isSSL is true exactly when a certificate path is given; when it is null, string
        // concatenation writes the text "null" as the path. The port is 0, so tests read the bound
        // port from getPort.
        String xml = "<VHost host=\"127.0.0.1\" port=\"0\" isSSL=\"" + (certificatePath != null) + "\"><Protocols>" + protocols
                + "</Protocols><Certificate path=\"" + certificatePath + "\" password=\"" + password + "\" /></VHost>";
        return new VHostSettings(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    /** A unit whose events go through a StormRouter with the test routes. */
    static class RoutedUnit extends HostSocketUnit {
        /**
         * Tests may add further routes to this router before start, as WebSocketTest does.
         */
        final StormRouter router = new StormRouter();

        RoutedUnit(VHostSettings settings) throws Exception {
            super(settings);
            // These callbacks answer paths that match no route, connections taken while access is
            // restricted, and "/", as HostSocketUnitTest checks.
            router.setDefault404(new RouteCallback(TestController.class, "notFoundAction"));
            router.setDefault503(new RouteCallback(TestController.class, "overloadAction"));
            router.setHomeRoute(new RouteCallback(TestController.class, "homeAction"));
            router.addRoute(new URLScheme("/items/:id/?color", TestController.class, "echoAction"));
            // The extra true argument lets this scheme match deeper paths such as
            // /files/a/b/x.jpg.
            router.addRoute(new URLScheme("/files/:name", TestController.class, "fileAction", true));
        }

        @Override
        public void onOpen(ISocketConnection conn, IClientHandshake handshake) {
            // The request that opened the connection is routed at once; a WebSocket route must
            // accept the connection itself.
            route(conn);
        }

        @Override
        public void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol) {
            // An HTTP frame holds the raw text of a later request on a kept-alive connection. Its
            // headers replace the draft's stored ones before routing, so the action sees the new
            // method, target and payload; frames of any other protocol go to WSPacketExecutor on a
            // worker thread.
            if (dataProtocol == DataProtocol.HTTP) {
                Draft_HTTP.updateConnectionDataHeaders(conn, new String(frame.getPayloadData().array(), StandardCharsets.UTF_8));
                route(conn);
            } else {
                ThreadPoolManager.getWorkerThreads().execute(new WSPacketExecutor(conn, (IWebSocketFrame) frame));
            }
        }

        @Override
        public void onClose(ISocketConnection conn, int code, String reason, boolean remote) {
            ThreadPoolManager.getWorkerThreads().execute(new CloseEventExecutor(conn, code, reason, remote));
        }

        private void route(ISocketConnection conn) {
            try {
                router.proceed(conn, new URLAddress(conn.getDraft().getProtocolType(), "localhost", conn.getResourceDescriptor()));
            } catch (Exception e) {
                // Routing failures are rethrown unchecked because the overridden callbacks declare
                // no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    public static class TestController {
        public static void echoAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            // Answers with the method, the parameters sorted by TreeMap and the request payload,
            // separated by single spaces.
            answer(conn, 200, conn.getDraft().getConnectionDataHeaders().getMethod() + " " + new TreeMap<>(parameters) + " " + conn.getDraft().getPayload());
        }

        public static void fileAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            // Answers with the name parameter, then all app segments of the address joined with
            // slashes.
            answer(conn, 200, parameters.get("name") + " in " + String.join("/", address.getAppSegments()));
        }

        public static void homeAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            answer(conn, 200, "home");
        }

        public static void notFoundAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            answer(conn, 404, "missing");
        }

        public static void overloadAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            answer(conn, 503, "busy");
        }

        private static void answer(ISocketConnection conn, int code, String body) {
            conn.send(HTTPResponseBuilder.createPacket(body, code, HTTPContentType.TEXT_PLAIN));
        }
    }

    /** Sends one request and reads the answer: its status line, a line break and its body. */
    static String exchange(Socket socket, String request) throws IOException {
        // The request is written first; the answer is then read one byte at a time up to the blank
        // line that ends the headers, so no body byte is consumed before its length is known.
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed");
            }
            head.write(b);
        }
        String header = head.toString(StandardCharsets.ISO_8859_1);
        int length = 0;
        for (String line : header.split("\r\n")) {
            // The header name is matched case-insensitively and the value starts after its 15
            // characters; without the header the length stays 0 and no body is read.
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        // An answer of "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nhome" gives "HTTP/1.1 200
        // OK\nhome"; readNBytes returns fewer bytes if the stream ends first.
        return header.substring(0, header.indexOf("\r\n")) + "\n" + new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    static String get(String target) {
        return "GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
    }

    static String post(String target, String body) {
        // Content-Length counts UTF-8 bytes rather than characters, so a non-ASCII body is still
        // framed correctly.
        return "POST " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }
}
