package com.nordara.storm.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.cloud.models.ICloudChangeListener;
import com.nordara.storm.cloud.models.IPullListener;
import com.nordara.storm.cloud.models.Source;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.Target;
import com.nordara.storm.cloud.models.Theme;
import com.nordara.storm.cloud.models.TransferUsed;
import com.nordara.storm.cloud.rabbitmq.models.RAWStreamPacket;
import com.nordara.storm.cloud.rabbitmq.models.RAWViewerPacket;
import com.nordara.storm.cloud.statistics.StatisticsManager;
import com.nordara.storm.cloud.statistics.models.StatsStream;
import com.nordara.storm.cloud.statistics.models.Type;
import com.nordara.storm.configs.app.CloudAPISettings;
import com.nordara.storm.configs.app.CloudMQTTSettings;
import com.nordara.stubs.cloudapi.CloudApiServer;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

class CloudServiceTest {

    private static final String EXCHANGE = "storm-statistics-test";

    private CloudApiServer api;
    /**
     * One Events instance per test receives the pull calls from CloudService and, once a test adds
     * it to a ResourceWrapper, that stream's changes.
     */
    private final Events events = new Events();

    @BeforeEach
    void startCloudApi() throws Exception {
        api = new CloudApiServer(0, "secret");
        api.start();
        // initialize runs again for every test with the new API port; both settings objects are
        // built from parsed XML children the way an application element holds them, with a channel
        // pool of two.
        CloudService.initialize(new CloudAPISettings(application("<CloudAPISettings host=\"127.0.0.1\" port=\"" + api.getPort()
                + "\" isSSL=\"false\"><Token>secret</Token></CloudAPISettings>")), new CloudMQTTSettings(application(
                "<CloudMQTTSettings host=\"127.0.0.1\" port=\"5672\" isSSL=\"false\"><Username>guest</Username><Password>guest</Password>"
                + "<VHost>/</VHost><ExchangeName>" + EXCHANGE + "</ExchangeName><ChannelPoolSize>2</ChannelPoolSize></CloudMQTTSettings>")), events);
    }

    @AfterEach
    void stopCloudApi() {
        api.stop();
    }

    @Test
    void resolvesAStreamKeyFromTheCloudApiAndRefusesAnUnknownOne() {
        api.putRecord("key1", record("PUSH"));

        // The lookup goes to the CloudApiServer and returns a wrapper holding the record's cloud
        // and stream parts.
        ResourceWrapper resource = CloudService.getStream("key1");
        assertEquals("cloud-1", resource.getCloud().getCloudId());
        assertEquals("key1", resource.getStream().getStreamKey());
        assertEquals("encoder", resource.getStream().getCredentials().getUsername());
        assertEquals("t1", resource.getStream().getTargets().get(0).getId());
        // A second lookup returns the very same wrapper instance instead of building a new one.
        assertSame(resource, CloudService.getStream("key1"));

        // A key without a record yields null rather than an exception.
        assertNull(CloudService.getStream("unknown"));
    }

    @Test
    void followsAnUpdateOfTheStreamsTargets() throws Exception {
        api.putRecord("key1", record("PUSH"));
        ResourceWrapper resource = CloudService.getStream("key1");
        // Subscribes Events to this wrapper's changes; before this it only receives pull calls.
        resource.addListener(events);

        JSONObject changed = record("PUSH");
        changed.getJSONObject("stream").getJSONArray("targets").put(new JSONObject().put("id", "t2").put("name", "Second"));
        api.putRecord("key1", changed);

        // An update reports the stream first and then the whole targets list, in that order.
        assertEquals("stream key1", events.next());
        assertEquals("targets [t1, t2]", events.next());
        assertEquals(2, resource.getStream().getTargets().size());
    }

    @Test
    void handsAPublishedPullStreamToThePullListenerUntilItIsDeleted() throws Exception {
        api.putRecord("pull1", record("PULL"));
        // A published record whose sourceType is PULL reaches the pull listener's onAdd without
        // any lookup by key.
        assertEquals("add pull1", events.next());

        api.removeRecord("pull1");
        // Removing the record calls onRemove and drops the stream from CloudService, so the next
        // lookup gives null.
        assertEquals("remove pull1", events.next());
        assertNull(CloudService.getStream("pull1"));
    }

    @Test
    void publishedBatchesReachAQueueBoundToTheExchange() throws Exception {
        // The server name given here comes back as the server field of the stream batch.
        StatisticsManager.initialize("test-server");

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, EXCHANGE, "#");

            Stream stream = new Stream(record("PUSH").getJSONObject("stream"));
            // The assertions below expect the item's streamId to come from the record's stream id
            // s1 rather than from es-1, and expect endTime to be the 2000 set next.
            StatsStream statsStream = StatisticsManager.createStreamModel("cloud-1", "es-1", 1.0f, 2.0f, 3.0f, 0.5f, 4, 2, 1000L, stream);
            statsStream.setEndTime(2000L);
            StatisticsManager.batchStream(List.of(new RAWStreamPacket(Type.FINISH, statsStream)));
            // An empty viewer batch must send nothing, which the final basicGet returning null
            // checks.
            StatisticsManager.batchViewer(List.<RAWViewerPacket>of());
            StatisticsManager.batchViewer(List.of(new RAWViewerPacket(Type.UPDATE,
                    StatisticsManager.createViewerModel("es-2", "cloud-1", Device.MOBILE, 0.25f, "127.0.0.1", 1500L, stream))));
            StatisticsManager.batchTransferUsed(List.of(new TransferUsed("cloud-1", 1.5f)));

            // The batches may go out on different channels of the pool, so their order is not kept.
            Map<String, JSONObject> messages = new HashMap<>();
            // Up to 50 tries at 100 ms; messages are keyed by routing key, so the loop ends once
            // stream, viewer and transfer have each arrived.
            for (int i = 0; i < 50 && messages.size() < 3; i++) {
                GetResponse response = channel.basicGet(queue, true);
                if (response == null) {
                    Thread.sleep(100);
                } else {
                    messages.put(response.getEnvelope().getRoutingKey(), new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8)));
                }
            }
            assertEquals(Set.of("stream", "viewer", "transfer"), messages.keySet());

            assertEquals("test-server", messages.get("stream").getString("server"));
            JSONObject item = messages.get("stream").getJSONArray("items").getJSONObject(0);
            assertEquals("FINISH", item.getString("type"));
            assertEquals("s1", item.getJSONObject("stream").getString("streamId"));
            assertEquals(2000L, item.getJSONObject("stream").getLong("endTime"));
            assertEquals(4, item.getJSONObject("stream").getInt("viewers"));

            JSONObject viewer = messages.get("viewer").getJSONArray("items").getJSONObject(0).getJSONObject("viewer");
            assertEquals("MOBILE", viewer.getString("device"));
            // The viewer model was sent as UPDATE without an end time, and its JSON leaves the
            // field out rather than writing null.
            assertFalse(viewer.has("endTime"));

            assertEquals(1.5, messages.get("transfer").getJSONArray("items").getJSONObject(0).getDouble("dataUsageMb"), 0.001);
            assertNull(channel.basicGet(queue, true), "the empty viewer batch sent a message");
        } finally {
            // The finally block deletes the exchange even when an assertion above fails.
            try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
                channel.exchangeDelete(EXCHANGE);
            }
        }
    }

    /**
     * Builds a minimal published record: stream s1 with credentials and one target t1 under an
     * active cloud-1, where sourceType chooses PUSH or PULL handling.
     */
    static JSONObject record(String sourceType) {
        JSONObject stream = new JSONObject()
                .put("id", "s1").put("name", "Stream").put("sourceType", sourceType).put("published", true)
                .put("credentials", new JSONObject().put("username", "encoder").put("password", "pass"))
                .put("targets", new JSONArray().put(new JSONObject().put("id", "t1").put("name", "First")));
        JSONObject cloud = new JSONObject().put("cloudId", "cloud-1").put("active", true);
        return new JSONObject().put("cloud", cloud).put("stream", stream);
    }

    /**
     * The children of an <Application> element holding the given settings.
     */
    static NodeList application(String settings) throws Exception {
        // The settings classes take the children of an application element, so the settings
        // element is wrapped in one and parsed with the JDK's DOM parser.
        String xml = "<Application name=\"cloud\" type=\"cloudorigin\">" + settings + "</Application>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
    }

    /**
     * Writes down the cloud changes and pull calls it is told of, in order.
     */
    static class Events implements ICloudChangeListener, IPullListener {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Each event gets up to 15 seconds, and a missing one fails the test instead of
            // blocking it.
            String event = queue.poll(15, TimeUnit.SECONDS);
            assertNotNull(event, "no cloud event arrived");
            return event;
        }

        /**
         * Each listener overload adds one short text naming the change, so tests compare events as
         * strings; this file expects only the stream, targets, add and remove forms.
         */
        public void onCloudUpdate(Cloud cloud) { queue.add("cloud " + cloud.getCloudId()); }
        public void onCloudUpdate(Stream stream) { queue.add("stream " + stream.getStreamKey()); }
        public void onCloudRemove(Stream stream) { queue.add("removed " + stream.getStreamKey()); }
        public void onCloudUpdate(Source source) { queue.add("source " + source); }
        public void onCloudRemove(Source source) { queue.add("removed source"); }
        public void onCloudUpdate(ArrayList<Target> targets) { queue.add("targets " + targets.stream().map(Target::getId).toList()); }
        public void onCloudUpdate(Target target) { queue.add("target " + target.getId()); }
        public void onCloudRemove(Target target) { queue.add("removed target " + target.getId()); }
        public void onCloudUpdate(Theme theme) { queue.add("theme " + theme); }
        public void onCloudRemove(Theme theme) { queue.add("removed theme"); }
        public void onAdd(ResourceWrapper resourceWrapper) { queue.add("add " + resourceWrapper.getStreamKey()); }
        public void onRemove(String streamKey) { queue.add("remove " + streamKey); }
    }
}
