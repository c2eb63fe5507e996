package com.nordara.stubs.cloudapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud API, the outside server that CLOUD_ORIGIN applications take their stream
 * records from (CloudService reads it at the address in <CloudAPISettings>). A plain HTTP server
 * on 127.0.0.1 that keeps the records in memory:
 *
 *   GET    /streams               every record, as a JSON array
 *   GET    /streams/{key}         one record; 404 for an unknown key
 *   PUT    /streams/{key}         adds or replaces a record {"cloud": {...}, "stream": {...}}
 *   DELETE /streams/{key}         removes a record
 *   POST   /streams/{key}/logs    adds a stream log entry; GET lists the entries
 *
 * Every request must carry "Authorization: Bearer <token>" with the token it was started with.
 * Start it with: CloudApiServer <port> <token>
 */
public class CloudApiServer {
    private final Map<String, JSONObject> records = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> logs = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String token;

    public CloudApiServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/streams", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CloudApiServer server = new CloudApiServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("Cloud API stand-in listening on 127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stores a record under the key, which it also gets as its stream's streamKey.
     */
    public void putRecord(String streamKey, JSONObject record) {
        record.getJSONObject("stream").put("streamKey", streamKey);
        records.put(streamKey, record);
    }

    public boolean removeRecord(String streamKey) {
        return records.remove(streamKey) != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            try {
                route(exchange);
            } catch (JSONException e) {
                reply(exchange, 400, new JSONObject().put("error", e.getMessage()).toString());
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        // "/streams/key/logs" splits into "", "streams", key, "logs"
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (path.length == 2 && method.equals("GET")) {
            reply(exchange, 200, new JSONArray(records.values()).toString());
        } else if (path.length == 3 && method.equals("GET")) {
            JSONObject record = records.get(path[2]);
            reply(exchange, record != null ? 200 : 404, record != null ? record.toString() : "{\"error\":\"unknown stream\"}");
        } else if (path.length == 3 && method.equals("PUT")) {
            putRecord(path[2], new JSONObject(body));
            reply(exchange, 200, records.get(path[2]).toString());
        } else if (path.length == 3 && method.equals("DELETE")) {
            reply(exchange, removeRecord(path[2]) ? 204 : 404, "");
        } else if (path.length == 4 && path[3].equals("logs") && method.equals("POST")) {
            JSONObject entry = new JSONObject(body);
            logs.computeIfAbsent(path[2], key -> new JSONArray()).put(entry);
            reply(exchange, 201, entry.toString());
        } else if (path.length == 4 && path[3].equals("logs") && method.equals("GET")) {
            reply(exchange, 200, logs.getOrDefault(path[2], new JSONArray()).toString());
        } else {
            reply(exchange, 404, "{\"error\":\"no such route\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
