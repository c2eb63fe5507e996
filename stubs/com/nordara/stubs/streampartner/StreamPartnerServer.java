package com.nordara.stubs.streampartner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the StreamPartner API (https://api.streampartner.example), the outside sign-in
 * service ShowupService asks for the publish credentials of a stream key (authorization type
 * REQUEST) and for the stream key behind an alias (EDGE applications). An HTTPS server on
 * 127.0.0.1 that answers from its data file:
 *
 *   GET /api/storm/auth/{streamKey}   {"username": ..., "password": ...}; 404 for an unknown key
 *   GET /api/storm/alias/{alias}      {"streamKey": ...}; 404 for an unknown alias
 *
 * Every request must carry the x-api-key header with the data file's apiKey (401 otherwise):
 *
 *   {"apiKey": "...", "auth": {"<streamKey>": {"username": "...", "password": "..."}},
 *    "alias": {"<alias>": "<streamKey>"}}
 *
 * Start it with: StreamPartnerServer <data.json> <keystore.p12> <keystore password> [port, 443]
 */
public class StreamPartnerServer {
    private final JSONObject data;
    private final HttpsServer server;

    public StreamPartnerServer(int port, JSONObject data, String keyStorePath, String keyStorePassword) throws Exception {
        this.data = data;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, keyStorePassword.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/storm/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of(args[0])));
        StreamPartnerServer server = new StreamPartnerServer(args.length > 3 ? Integer.parseInt(args[3]) : 443, data, args[1], args[2]);
        server.start();
        System.out.println("StreamPartner API stand-in listening on https://127.0.0.1:" + server.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!data.getString("apiKey").equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            // "/api/storm/auth/key" splits into "", "api", "storm", "auth", key
            String[] path = exchange.getRequestURI().getPath().split("/");
            JSONObject table = path.length == 5 ? data.optJSONObject(path[3]) : null;
            if (!exchange.getRequestMethod().equals("GET") || table == null || !table.has(path[4])) {
                reply(exchange, 404, new JSONObject().put("error", "not found"));
            } else if (path[3].equals("auth")) {
                reply(exchange, 200, table.getJSONObject(path[4]));
            } else {
                reply(exchange, 200, new JSONObject().put("streamKey", table.getString(path[4])));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
