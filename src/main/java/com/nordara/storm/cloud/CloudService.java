package com.nordara.storm.cloud;

import com.nordara.storm.cloud.api.CloudApiService;
import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.IPullListener;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.configs.app.CloudAPISettings;
import com.nordara.storm.configs.app.CloudMQTTSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stream data of the CLOUD_ORIGIN applications. A stream key asked for is read once from the
 * cloud API and kept as a ResourceWrapper; every REFRESH_INTERVAL seconds all records are read
 * again, and what changed reaches the wrapper's listeners through its update methods. A record
 * that is gone is removed from its wrapper and forgotten. Published PULL streams found on the way
 * go to PullService.
 */
public class CloudService {
    private static final int REFRESH_INTERVAL = 3;
    private static final Logger logger = LogManager.getLogger(CloudService.class);

    private static final ConcurrentHashMap<String, ResourceWrapper> resources = new ConcurrentHashMap<>();
    private static CloudApiService cloudApiService;
    private static CloudMQTTSettings cloudMQTTSettings;
    private static ScheduledExecutorService refresher;

    /**
     * Starts over with the given cloud API; the MQTT settings are kept for StatisticsManager.
     */
    public static synchronized void initialize(CloudAPISettings cloudAPISettings, CloudMQTTSettings mqttSettings, IPullListener pullListener) {
        if (refresher != null) {
            refresher.shutdownNow();
        }
        resources.clear();
        cloudApiService = new CloudApiService(cloudAPISettings);
        cloudMQTTSettings = mqttSettings;
        PullService.initialize(pullListener);

        refresher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CloudService-refresh");
            thread.setDaemon(true);
            return thread;
        });
        refresher.scheduleWithFixedDelay(CloudService::refresh, 0, REFRESH_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Returns the cloud data of a stream key, or null when the cloud knows no such key or cannot
     * be reached.
     */
    public static ResourceWrapper getStream(String streamKey) {
        ResourceWrapper resourceWrapper = resources.get(streamKey);
        if (resourceWrapper != null) {
            return resourceWrapper;
        }
        try {
            JSONObject record = cloudApiService.getStreamRecord(streamKey);
            return record == null ? null : resources.computeIfAbsent(streamKey, key -> createWrapper(key, record));
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Could not read cloud data of \"" + streamKey + "\": " + e.getMessage());
            return null;
        }
    }

    /**
     * Called by a stream that no longer uses its cloud data; the wrapper is forgotten once nothing
     * listens on it, and the next getStream reads the record anew.
     */
    public static void resourceDeleted(ResourceWrapper resourceWrapper) {
        if (resourceWrapper.getListeners().isEmpty()) {
            resources.remove(resourceWrapper.getStreamKey(), resourceWrapper);
        }
    }

    public static CloudApiService getCloudApiService() {
        return cloudApiService;
    }

    public static CloudMQTTSettings getCloudMQTTSettings() {
        return cloudMQTTSettings;
    }

    private static ResourceWrapper createWrapper(String streamKey, JSONObject record) {
        return new ResourceWrapper(new Cloud(record.getJSONObject("cloud")), new Stream(record.getJSONObject("stream")), streamKey);
    }

    private static void refresh() {
        try {
            // Only wrappers that existed before the list was read are compared with it; one made
            // meanwhile may hold a record newer than the list.
            List<ResourceWrapper> known = new ArrayList<>(resources.values());
            JSONArray list = cloudApiService.getStreamRecords();
            Map<String, JSONObject> records = new HashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject record = list.getJSONObject(i);
                records.put(record.getJSONObject("stream").getString("streamKey"), record);
            }

            for (ResourceWrapper resourceWrapper : known) {
                JSONObject record = records.get(resourceWrapper.getStreamKey());
                if (record == null) {
                    resources.remove(resourceWrapper.getStreamKey(), resourceWrapper);
                    resourceWrapper.removeResource(resourceWrapper.getStream());
                    continue;
                }
                Cloud cloud = new Cloud(record.getJSONObject("cloud"));
                Stream stream = new Stream(record.getJSONObject("stream"));
                if (!cloud.equals(resourceWrapper.getCloud())) {
                    resourceWrapper.updateResource(cloud);
                }
                if (!stream.equals(resourceWrapper.getStream())) {
                    resourceWrapper.updateResource(stream);
                }
            }

            for (Map.Entry<String, JSONObject> entry : records.entrySet()) {
                Stream stream = new Stream(entry.getValue().getJSONObject("stream"));
                if (stream.getSourceType().equals("PULL") && stream.isPublished() && !PullService.contains(entry.getKey())) {
                    PullService.add(resources.computeIfAbsent(entry.getKey(), key -> createWrapper(key, entry.getValue())));
                }
            }
        } catch (Exception e) {
            // The next run tries again; an exception leaving this method would stop the schedule.
            logger.error("Could not refresh cloud stream data: " + e);
        }
    }
}
