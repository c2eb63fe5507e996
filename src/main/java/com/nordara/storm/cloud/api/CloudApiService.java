package com.nordara.storm.cloud.api;

import com.nordara.storm.cloud.api.models.LogStatus;
import com.nordara.storm.cloud.api.models.PerformedAction;
import com.nordara.storm.configs.app.CloudAPISettings;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the cloud API that CloudAPISettings names. Every request carries the settings' token
 * as "Authorization: Bearer <token>". A stream record is {"cloud": {...}, "stream": {...}}:
 * GET /streams lists every record, GET /streams/{key} reads one (404 for an unknown key), and
 * POST /streams/{key}/logs adds a stream log entry.
 */
public class CloudApiService {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final Logger logger = LogManager.getLogger(CloudApiService.class);

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final String baseUrl;
    private final String token;

    public CloudApiService(CloudAPISettings settings) {
        baseUrl = (settings.isSSL() ? "https://" : "http://") + settings.getHostname() + ":" + settings.getPort();
        token = settings.getToken();
    }

    /**
     * Reads the record of one stream key; null when the cloud knows no such key.
     */
    public JSONObject getStreamRecord(String streamKey) throws IOException, InterruptedException {
        HttpResponse<String> response = client.send(request("/streams/" + encode(streamKey)).GET().build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 404) {
            return null;
        }
        return new JSONObject(checked(response).body());
    }

    /**
     * Reads the records of every stream.
     */
    public JSONArray getStreamRecords() throws IOException, InterruptedException {
        return new JSONArray(checked(client.send(request("/streams").GET().build(), HttpResponse.BodyHandlers.ofString())).body());
    }

    /**
     * Sends a log entry about a stream without waiting for the answer, so the stream event that
     * caused it is not held up; a failure is only logged.
     */
    public void addStreamLog(String streamKey, PerformedAction action, LogStatus status, String message, JSONObject payload) {
        JSONObject entry = new JSONObject();
        entry.put("action", action.name());
        entry.put("status", status.name());
        entry.put("message", message);
        entry.put("payload", payload);
        entry.put("time", System.currentTimeMillis());

        HttpRequest request = request("/streams/" + encode(streamKey) + "/logs").POST(HttpRequest.BodyPublishers.ofString(entry.toString())).build();
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null || response.statusCode() >= 300) {
                logger.warn("Stream log for \"" + streamKey + "\" was not accepted: " + (error != null ? error.getMessage() : response.statusCode()));
            }
        });
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json");
    }

    private static HttpResponse<String> checked(HttpResponse<String> response) throws IOException {
        if (response.statusCode() != 200) {
            throw new IOException("Cloud API answered " + response.statusCode() + " to " + response.uri());
        }
        return response;
    }

    private static String encode(String streamKey) {
        return URLEncoder.encode(streamKey, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
