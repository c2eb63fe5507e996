/*
 * Helpers shared by the controller tests, all aimed at the server ServerTestSupport has started.
 * request builds every HTTP call, and get and restData layer on it with admin credentials.
 * awaitPublished and other waits poll through awaitTrue, and publish starts ffmpeg as an RTMP
 * source. Player is a WebSocket client that queues what the server sends on its callbacks; the
 * test thread drains those queues with timeouts. boxes reads the top-level MP4 box types from a
 * media message.
 */
package com.nordara.storm.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.TestWebSocketClient;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * What the controller tests share: HTTP requests to the server ServerTestSupport started, a
 * player speaking the player protocol over WebSocket, and ffmpeg publishing a test stream.
 */
public class ControllerTestSupport {
    /**
     * The Authorization header value for Basic auth with user admin and password admin, used by
     * get and post.
     */
    public static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    /**
     * One client is shared by every request of every test.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * An HTTP request; headers are name, value pairs.
     */
    public static HttpResponse<String> request(String method, String path, String authorization, String body, String... headers) throws Exception {
        // Each request gives up after 10 s; a null body sends no body at all.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(ServerTestSupport.httpUrl(path))).timeout(java.time.Duration.ofSeconds(10))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        if (body != null) {
            // Any body is declared as a URL-encoded form, which the panel's form handlers read.
            builder.header("Content-Type", "application/x-www-form-urlencoded");
        }
        // Extra headers come as name, value pairs; an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return request("GET", path, ADMIN, null);
    }

    /**
     * The data block of a successful REST answer.
     */
    public static JSONObject restData(String path) throws Exception {
        HttpResponse<String> response = get(path);
        // A status other than 200, or a status field other than success, fails the test, with the
        // body as the message.
        assertEquals(200, response.statusCode(), response.body());
        JSONObject answer = new JSONObject(response.body());
        assertEquals("success", answer.getString("status"));
        return answer.getJSONObject("data");
    }

    /**
     * ffmpeg publishing a 320x240 H.264/AAC test picture to the server for the given seconds;
     * the test is skipped where ffmpeg is missing.
     */
    public static Process publish(String application, String streamKey, int seconds) throws Exception {
        // assumeTrue marks the test as skipped rather than failed when ffmpeg is missing; called
        // from a BeforeAll method, it skips the whole class.
        assumeTrue(hasProgram("ffmpeg"), "ffmpeg is not installed");
        // -re sends at real-time speed, -g 25 at 25 fps gives a keyframe each second, and -t ends
        // the publish after the given seconds; output is discarded so the process never blocks on
        // a full pipe.
        return new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-re",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
                "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-g", "25", "-c:a", "aac",
                "-t", String.valueOf(seconds), "-f", "flv", ServerTestSupport.rtmpUrl(application, streamKey))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    public static boolean hasProgram(String name) {
        try {
            // True only if the program starts and exits with code 0 for -version; a failure to
            // start is caught and gives false.
            return new ProcessBuilder(name, "-version").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static IStreamPipeline awaitPublished(String application, String streamKey) throws Exception {
        // Polls for up to 20 s until the stream exists and is PUBLISHED; a stream that exists but
        // is still AWAITING keeps the wait going.
        awaitTrue(() -> {
            IStreamPipeline stream = ApplicationManager.get(application).getStreamByStreamKey(streamKey);
            return stream != null && stream.getState() == PipelineState.PUBLISHED;
        }, 20);
        // Looks the stream up again after the wait, since the lambda cannot hand its result out.
        return ApplicationManager.get(application).getStreamByStreamKey(streamKey);
    }

    public static void awaitTrue(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 1000L is computed as a long, so large values cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once; otherwise it is rechecked every 100 ms, about 50 checks for 5 s, and the assertion
        // fails once the deadline passes.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in " + seconds + " s");
            Thread.sleep(100);
        }
    }

    /**
     * A browser player: it collects the JSON packets and the binary messages the server sends.
     */
    public static class Player extends TestWebSocketClient {
        /**
         * Filled on the client's callback threads and drained by the test thread, so blocking
         * queues are used; closed is volatile for the same reason.
         */
        public final LinkedBlockingQueue<JSONObject> packets = new LinkedBlockingQueue<>();
        public final LinkedBlockingQueue<byte[]> media = new LinkedBlockingQueue<>();
        public volatile boolean closed = false;

        public Player(String path) {
            super(URI.create("ws://127.0.0.1:" + ServerTestSupport.httpPort + path));
            connect();
        }

        public void send(String packetID, JSONObject data) {
            // Every player packet is a JSON object with packetID and data.
            send(new JSONObject().put("packetID", packetID).put("data", data).toString());
        }

        /**
         * The next packet with this packetID, skipping the others (progress reports).
         */
        public JSONObject next(String packetID) throws InterruptedException {
            // Allows 10 s in all, polling 100 ms at a time; packets with another ID are dropped,
            // not put back.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                JSONObject packet = packets.poll(100, TimeUnit.MILLISECONDS);
                if (packet != null && packetID.equals(packet.optString("packetID"))) {
                    return packet.getJSONObject("data");
                }
            }
            // fail throws, so its generic return value only satisfies the compiler.
            return fail("no " + packetID + " came");
        }

        public byte[] nextMedia(int seconds) throws InterruptedException {
            // Returns null if no binary message arrives within the given seconds.
            return media.poll(seconds, TimeUnit.SECONDS);
        }

        /**
         * Connects, passes the application's authorization and asks to play the stream.
         */
        public void play(String streamKey, String packetizer) throws InterruptedException {
            // The order is fixed: the server's appData first, then the auth packet, then the play
            // request.
            next("appData");
            send("appAuthPacket", new JSONObject());
            assertEquals("success", next("appAuthResultPacket").getString("answer"));
            send("playRequestPacket", new JSONObject().put("streamKey", streamKey).put("packetizer", packetizer).put("startTime", 0));
            assertEquals("success", next("playResultPacket").getString("status"));
        }

        @Override
        public void onOpen(IServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            packets.add(new JSONObject(message));
        }

        @Override
        public void onMessage(ByteBuffer blob) {
            // Copies only the remaining bytes, from the buffer's position to its limit.
            byte[] bytes = new byte[blob.remaining()];
            blob.get(bytes);
            media.add(bytes);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed = true;
        }

        @Override
        public void onError(Exception ex) {
            // An error also counts as closed, so waits on closed end on either.
            closed = true;
        }
    }

    /**
     * The type of the ISO BMFF box a byte array starts with.
     */
    public static String boxType(byte[] bytes, int offset) {
        // An ISO BMFF box header is a 4-byte size followed by a 4-byte ASCII type, so the type
        // sits 4 bytes past the box start.
        return new String(bytes, offset + 4, 4, StandardCharsets.US_ASCII);
    }

    /**
     * The types of the top-level boxes in the bytes, in order.
     */
    public static String boxes(byte[] bytes) {
        StringBuilder types = new StringBuilder();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Reads each size without moving the position; a box whose size is below 8 or past the end
        // is still named, then the walk stops, so a 24-byte ftyp followed by an 800-byte moov in
        // 824 bytes gives "ftyp moov".
        while (buffer.remaining() >= 8) {
            int size = buffer.getInt(buffer.position());
            types.append(boxType(bytes, buffer.position())).append(' ');
            if (size < 8 || size > buffer.remaining()) {
                break;
            }
            buffer.position(buffer.position() + size);
        }
        // trim drops the space left after the last type.
        return types.toString().trim();
    }
}
