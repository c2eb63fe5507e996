/*
 * Drives a RoutedUnit from SocketTestSupport over raw sockets. The tests cover HTTP routing on one
 * kept-alive connection, TLS with a keystore made by keytool, the 503 answer for connections taken
 * while access is restricted, and refusal of a protocol the vhost does not list. Each test starts
 * its own unit and stops it in finally, while the thread pools are started once before all tests.
 * Every answer is read through exchange, which yields the status line, a newline and the body.
 */
package com.nordara.storm.server;

import static com.nordara.storm.server.SocketTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.sockets.server.DefaultSSLWebSocketServerFactory;

import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostSocketUnitTest {

    @BeforeAll
    static void pools() throws Exception {
        startPools();
    }

    @Test
    void answersRoutedRequestsOnOneKeptAliveConnection() throws Exception {
        RoutedUnit unit = new RoutedUnit(vhost("HTTP", null, ""));
        unit.start();
        try (Socket socket = new Socket("127.0.0.1", unit.getPort())) {
            socket.setSoTimeout(5000);
            // The route /items/:id/?color puts the path parameter id and the query parameter color
            // into the map, and TreeMap fixes their printed order; a GET carries an empty payload,
            // hence the trailing space.
            assertEquals("HTTP/1.1 200 OK\nGET {color=red, id=7} ", exchange(socket, get("/items/7?color=red")));
            // the later requests on the same connection come as messages
            assertEquals("HTTP/1.1 200 OK\nPOST {id=8} name=a+b&x=1", exchange(socket, post("/items/8", "name=a+b&x=1")));
            // The /files/:name route still matches this deeper path: name becomes the last segment
            // and the app segments join to the whole path.
            assertEquals("HTTP/1.1 200 OK\nx.jpg in files/a/b/x.jpg", exchange(socket, get("/files/a/b/x.jpg")));
            assertEquals("HTTP/1.1 200 OK\nhome", exchange(socket, get("/")));
            // /items lacks the :id segment, so no route matches and the default 404 callback
            // answers.
            assertEquals("HTTP/1.1 404 Not Found\nmissing", exchange(socket, get("/items")));
        } finally {
            unit.stop();
        }
    }

    @Test
    void answersOverTlsWithTheVhostKeyStore(@TempDir Path dir) throws Exception {
        String store = dir.resolve("test.jks").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-storetype", "JKS", "-keystore", store, "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        // the server's context is made as StormStreamingServer.createSocketUnit makes it
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
        trust.init(keyStore);
        // The one keystore serves as both key and trust material, so a client socket made from
        // this context trusts the self-signed certificate the unit presents.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        RoutedUnit unit = new RoutedUnit(vhost("HTTP", store, "secret"));
        unit.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(context));
        unit.start();
        try (Socket socket = context.getSocketFactory().createSocket("127.0.0.1", unit.getPort())) {
            socket.setSoTimeout(5000);
            assertEquals("HTTP/1.1 200 OK\nGET {id=1} ", exchange(socket, get("/items/1")));
            // The body is 40002 bytes ("v=" plus 40000 x's), more than one TLS record's 16384
            // bytes of data, so the server must assemble the request from several records.
            String big = "v=" + "x".repeat(40000);
            assertEquals("HTTP/1.1 200 OK\nPOST {id=2} " + big, exchange(socket, post("/items/2", big)));
        } finally {
            unit.stop();
        }
    }

    @Test
    void connectionsTakenWhileAccessIsRestrictedGetTheOverloadAnswer() throws Exception {
        RoutedUnit unit = new RoutedUnit(vhost("HTTP", null, ""));
        unit.start();
        try (Socket before = new Socket("127.0.0.1", unit.getPort())) {
            before.setSoTimeout(5000);
            assertEquals("HTTP/1.1 200 OK\nhome", exchange(before, get("/")));
            // Only connections accepted after this call are restricted; the earlier connection is
            // still answered with home at the end.
            unit.setAccessForUpcomingConnections(false);
            try (Socket during = new Socket("127.0.0.1", unit.getPort())) {
                during.setSoTimeout(5000);
                assertEquals("HTTP/1.1 503 Service Unavailable\nbusy", exchange(during, get("/")));
            }
            assertEquals("HTTP/1.1 200 OK\nhome", exchange(before, get("/")));
        } finally {
            unit.stop();
        }
    }

    @Test
    void refusesProtocolsTheVhostDoesNotList() throws Exception {
        RoutedUnit unit = new RoutedUnit(vhost("WEBSOCKETS", null, ""));
        unit.start();
        try (Socket socket = new Socket("127.0.0.1", unit.getPort())) {
            socket.setSoTimeout(5000);
            // The vhost lists only WEBSOCKETS, so a plain HTTP request gets no answer and the
            // connection is closed, which read shows by returning -1.
            socket.getOutputStream().write(get("/").getBytes());
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            unit.stop();
        }
    }
}
