package com.nordara.storm.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.RTMPPushHarness;
import com.nordara.stubs.cloudapi.CloudApiServer;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A CLOUD_ORIGIN application of the server as Main starts it, reading its streams from the
 * cloud API stand-in and sending its statistics to the local RabbitMQ. Its streams are published
 * the way the control panel's push page does it: an Adobe-auth RTMP push of a live stream, which
 * ffmpeg publishes into the "live" application.
 */
class CloudOriginApplicationTest {
    /**
     * This name differs from the exchange CloudServiceTest uses, and the exchange is deleted after
     * all tests.
     */
    private static final String EXCHANGE = "storm-statistics-cloud-origin-test";

    private static CloudApiServer api;
    private static Process ffmpeg;
    private static IStreamPipeline source;

    @BeforeAll
    static void startServer() throws Exception {
        // The API's port, read back through getPort, goes into the application's settings; token1
        // is also the bearer token the logs request sends.
        api = new CloudApiServer(0, "token1");
        api.start();
        String application = "<Application name=\"cloud\" type=\"cloudorigin\">"
                + "<CloudAPISettings host=\"127.0.0.1\" port=\"" + api.getPort() + "\" isSSL=\"false\"><Token>token1</Token></CloudAPISettings>"
                + "<CloudMQTTSettings host=\"127.0.0.1\" port=\"5672\" isSSL=\"false\"><Username>guest</Username><Password>guest</Password>"
                + "<VHost>/</VHost><ExchangeName>" + EXCHANGE + "</ExchangeName></CloudMQTTSettings></Application>";
        // The cloud application goes just before </Applications>, and the live application's
        // LiveTranscoding flag becomes false before the server starts; these edits only count when
        // this call is the JVM's first start.
        ServerTestSupport.start(config -> config.replace("</Applications>", application + "</Applications>")
                .replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">"));

        // ffmpeg generates a 320x240, 25 fps test pattern and a sine tone in real time, as H.264
        // with a key frame every 25 frames plus AAC, for 60 seconds into live/src; its output is
        // discarded.
        ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
                "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-t", "60", "-f", "flv", ServerTestSupport.rtmpUrl("live", "src"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The application starts its cloud service and statistics on a worker thread, which may
        // end after the start: the exchange is declared last.
        waitFor("the statistics exchange", () -> {
            try (Connection connection = broker().newConnection(); Channel channel = connection.createChannel()) {
                return channel.exchangeDeclarePassive(EXCHANGE) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The assignment inside the condition stores the source it finds, which push later relays
        // into the cloud application.
        waitFor("the live source", () -> (source = ApplicationManager.get("live").getStreamByStreamKey("src")) != null
                && source.getState().equals(PipelineState.PUBLISHED));
    }

    @AfterAll
    static void stop() throws Exception {
        // ffmpeg stays null if setup failed before starting it.
        if (ffmpeg != null) {
            ffmpeg.destroy();
        }
        api.stop();
        // The exchange is deleted so that it does not remain on the broker after the run.
        try (Connection connection = broker().newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDelete(EXCHANGE);
        }
    }

    @Test
    void publishesAKeyTheCloudKnowsWithItsRecordsCredentialsAndRefusesAnUnknownKey() throws Exception {
        api.putRecord("key1", record("key1"));
        IStreamPipeline stream = push("key1");
        // record sets the stream name to the key, and that name becomes the stream's title
        // parameter.
        assertEquals("key1", stream.getOptParameters().get("title"));
        // The encoder's connection is written into the stream's log in the cloud.
        HttpRequest logs = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + api.getPort() + "/streams/key1/logs")).header("Authorization", "Bearer token1").build();
        // The logs request goes to the CloudApiServer with the same bearer token, and it is polled
        // because the log entry may appear after the stream is published.
        waitFor("the stream log", () -> HttpClient.newHttpClient().sendAsync(logs, HttpResponse.BodyHandlers.ofString()).join().body().contains("\"status\":\"SUCCESS\""));

        IApplication cloud = ApplicationManager.get("cloud");
        // A key with no record is refused even with the credentials the other records carry, and
        // no stream exists for it afterwards.
        assertFalse(cloud.makePublishAuthorization(new AuthData("encoder", "pass", AuthMethod.CREDENTIALS), "unknown", "127.0.0.1"));
        assertNull(cloud.getStreamByStreamKey("unknown"));
    }

    @Test
    void followsAnUpdateOfAStreamsTargets() throws Exception {
        api.putRecord("key2", record("key2"));
        // The stream is looked up by key without any push, and assertNotNull requires a pipeline
        // to exist for the record already.
        IStreamPipeline stream = ApplicationManager.get("cloud").getStreamByStreamKey("key2");
        assertNotNull(stream);

        JSONObject changed = record("key2");
        // The changed record renames the stream and appends target t2 after t1, so the target
        // count goes from 1 to 2.
        changed.getJSONObject("stream").put("name", "renamed").getJSONArray("targets").put(new JSONObject().put("id", "t2").put("name", "Second"));
        api.putRecord("key2", changed);

        waitFor("the new title", () -> "renamed".equals(stream.getOptParameters().get("title")));
        // CloudService's wrapper for the key holds the updated record as well as the pipeline's
        // title.
        assertEquals(2, CloudService.getStream("key2").getStream().getTargets().size());
    }

    @Test
    void statisticsReachAQueueBoundToTheExchangeAndOutliveAStreamTheCloudDeleted() throws Exception {
        try (Connection connection = broker().newConnection(); Channel channel = connection.createChannel()) {
            // A broker-named queue bound with the pattern # so that messages under every routing
            // key reach it.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, EXCHANGE, "#");

            api.putRecord("key3", record("key3"));
            api.putRecord("key4", record("key4"));
            IStreamPipeline deleted = push("key3");
            push("key4");
            // Statistics naming key3 must arrive while its record still exists.
            awaitStreamStatistics(channel, queue, "key3");

            // The closed stream's last figures carry a key the cloud no longer knows; the report
            // timer (every second) has handled them before the queue is emptied.
            api.removeRecord("key3");
            waitFor("the deleted stream to close", deleted::isClosed);
            // The two seconds cover at least one run of the one-second report timer after the
            // close, so the purge happens only after the deleted key's last figures went out; the
            // next wait then shows key4 still reported.
            Thread.sleep(2000);
            channel.queuePurge(queue);
            awaitStreamStatistics(channel, queue, "key4");
        }
    }

    /**
     * Pushes the live source to the cloud application under the key, with the record's
     * credentials, and returns the cloud stream once it is published.
     */
    private static IStreamPipeline push(String streamKey) throws Exception {
        // The harness connects with Adobe authentication, using the credentials the record carries
        // (encoder, pass), and relays the live source under the key.
        RTMPPushHarness.createWithAdobe("rtmp://127.0.0.1:" + ServerTestSupport.rtmpPort, "cloud", streamKey, "encoder", "pass", source);
        IApplication cloud = ApplicationManager.get("cloud");
        // The wait polls every 100 ms up to 150 times, about 15 seconds, until the cloud stream
        // reaches PUBLISHED.
        waitFor("the push to " + streamKey, () -> cloud.getStreamByStreamKey(streamKey).getState().equals(PipelineState.PUBLISHED));
        return cloud.getStreamByStreamKey(streamKey);
    }

    /**
     * Waits for a stream batch that reports the stream whose record id is streamId.
     */
    private static void awaitStreamStatistics(Channel channel, String queue, String streamId) throws Exception {
        // Up to 100 tries, sleeping 100 ms only when the queue is empty, so an idle queue gives
        // about 10 seconds; messages with other routing keys or other stream ids are taken with
        // auto-acknowledge and dropped.
        for (int i = 0; i < 100; i++) {
            GetResponse response = channel.basicGet(queue, true);
            if (response == null) {
                Thread.sleep(100);
            } else if (response.getEnvelope().getRoutingKey().equals("stream")
                    && new String(response.getBody(), StandardCharsets.UTF_8).contains("\"streamId\":\"" + streamId + "\"")) {
                return;
            }
        }
        fail("no statistics of " + streamId + " arrived");
    }

    /**
     * Apart from the host, the client library's defaults apply, among them port 5672 and the guest
     * account that the application's settings also name.
     */
    private static ConnectionFactory broker() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        return factory;
    }

    /**
     * Starts from CloudServiceTest's PUSH record and sets both id and name to the key, so the
     * statistics streamId and the stream title both equal the key.
     */
    private static JSONObject record(String streamKey) {
        JSONObject record = CloudServiceTest.record("PUSH");
        record.getJSONObject("stream").put("id", streamKey).put("name", streamKey);
        return record;
    }

    /**
     * Checks the condition up to 150 times at 100 ms intervals, then once more in the assertion,
     * so a condition met during the last sleep still passes.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "waited in vain for " + what);
    }
}
