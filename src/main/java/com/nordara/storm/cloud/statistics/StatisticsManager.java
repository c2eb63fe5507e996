/*
 * Publishes statistics batches to a RabbitMQ broker. initialize opens one connection from
 * CloudService's CloudMQTTSettings, fills a pool of channels and declares the exchange; the batch
 * methods then turn a list into one JSON message through publish. All state is static and shared
 * by every caller. initialize must run before any non-empty batch, because publish reads
 * serverName, exchangeName and channels. A channel is taken from the blocking queue and returned
 * after each publish, so concurrent publishers never use the same channel at once.
 */
package com.nordara.storm.cloud.statistics;

import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.TransferUsed;
import com.nordara.storm.cloud.rabbitmq.models.RAWStreamPacket;
import com.nordara.storm.cloud.rabbitmq.models.RAWViewerPacket;
import com.nordara.storm.cloud.statistics.models.StatsStream;
import com.nordara.storm.cloud.statistics.models.StatsViewer;
import com.nordara.storm.configs.app.CloudMQTTSettings;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the statistics of the CLOUD_ORIGIN applications to the broker that CloudService's
 * CloudMQTTSettings name. Each batch goes out as one JSON message,
 * {"server", "type", "time", "items": [...]}, to the settings' exchange (a durable topic exchange,
 * declared if missing) with the routing key "viewer", "stream" or "transfer". Messages are sent
 * over a pool of ChannelPoolSize channels.
 */
public class StatisticsManager {
    private static String serverName;
    private static String exchangeName;
    private static Connection connection;
    private static BlockingQueue<Channel> channels;

    /**
     * Reconnects from scratch on each call. A connection left open by an earlier call is closed
     * first, and the channels of the previous pool close with it.
     */
    public static synchronized void initialize(String serverName) throws Exception {
        CloudMQTTSettings settings = CloudService.getCloudMQTTSettings();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(settings.getHostname());
        factory.setPort(settings.getPort());
        factory.setUsername(settings.getUsername());
        factory.setPassword(settings.getPassword());
        // A null or empty vhost leaves the factory's default virtual host.
        if (settings.getVhost() != null && !settings.getVhost().isEmpty()) {
            factory.setVirtualHost(settings.getVhost());
        }
        // TLS uses the JVM's default SSLContext and also checks that the broker's certificate
        // matches the hostname.
        if (settings.isSSL()) {
            factory.useSslProtocol(SSLContext.getDefault());
            factory.enableHostnameVerification();
        }

        if (connection != null && connection.isOpen()) {
            connection.close();
        }
        connection = factory.newConnection("Storm " + serverName);
        BlockingQueue<Channel> pool = new LinkedBlockingQueue<>();
        // At least one channel is opened even when ChannelPoolSize is zero or negative. For
        // example, a size of 0 gives a pool of 1, and a size of 4 gives 4.
        for (int i = 0; i < Math.max(1, settings.getChannelPoolSize()); i++) {
            pool.add(connection.createChannel());
        }
        // The pool has at least one channel here, so peek returns one. The exchange is declared
        // durable and of topic type, and declaring an existing exchange with the same settings
        // changes nothing.
        pool.peek().exchangeDeclare(settings.getExchangeName(), BuiltinExchangeType.TOPIC, true);

        // serverName, exchangeName and channels are assigned only after the pool is built and the
        // exchange is declared.
        StatisticsManager.serverName = serverName;
        exchangeName = settings.getExchangeName();
        channels = pool;
    }

    /**
     * Only the stream's id is taken from the Stream. esId and cloudId come in the opposite order
     * from createStreamModel's parameters.
     */
    public static StatsViewer createViewerModel(String esId, String cloudId, Device device, float dataUsageMb, String clientIp, long startTime, Stream stream) {
        return new StatsViewer(esId, cloudId, stream.getId(), device, dataUsageMb, clientIp, startTime);
    }

    public static StatsStream createStreamModel(String cloudId, String esId, float avgBandwidth, float currentBandwidth, float totalTraffic, float durationMinutes, int viewers, int viewersOnline, long startTime, Stream stream) {
        return new StatsStream(cloudId, esId, stream.getId(), avgBandwidth, currentBandwidth, totalTraffic, durationMinutes, viewers, viewersOnline, startTime);
    }

    /**
     * Each batch method uses one word both as the routing key and as the message's type field.
     */
    public static void batchViewer(List<RAWViewerPacket> packets) throws Exception {
        publish("viewer", packets);
    }

    public static void batchStream(List<RAWStreamPacket> packets) throws Exception {
        publish("stream", packets);
    }

    public static void batchTransferUsed(List<TransferUsed> transfers) throws Exception {
        publish("transfer", transfers);
    }

    /**
     * An empty batch sends nothing.
     */
    private static void publish(String type, List<?> items) throws Exception {
        if (items.isEmpty()) {
            return;
        }
        JSONObject message = new JSONObject();
        message.put("server", serverName);
        message.put("type", type);
        message.put("time", System.currentTimeMillis());
        // JSONArray wraps each item; the model classes are not plain JSON values, so each becomes
        // a JSON object built from its getters.
        message.put("items", new JSONArray(items));

        // Delivery mode 2 marks the message as persistent, so a durable queue bound to the
        // exchange keeps it across a broker restart.
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType("application/json").deliveryMode(2).build();
        // take blocks until another publisher returns a channel, so at most pool-size messages are
        // published at once. The finally puts the channel back even when basicPublish throws,
        // which keeps the pool at its full size.
        Channel channel = channels.take();
        try {
            channel.basicPublish(exchangeName, type, properties, message.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            channels.put(channel);
        }
    }
}
