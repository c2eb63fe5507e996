package com.nordara.storm.cloud;

import com.nordara.storm.cloud.models.IPullListener;
import com.nordara.storm.cloud.models.PullResource;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the cloud's published PULL streams. CloudService hands each one in as it finds it; it is
 * passed to the pull listener once and stays until remove() drops it, which its
 * PullResourceStormCloudListener calls when the stream stops being a published PULL stream or is
 * removed from the cloud.
 */
public class PullService {
    private static final ConcurrentHashMap<String, PullResource> pullResources = new ConcurrentHashMap<>();
    private static IPullListener pullListener;

    static void initialize(IPullListener listener) {
        pullResources.clear();
        pullListener = listener;
    }

    static void add(ResourceWrapper resourceWrapper) {
        PullResource pullResource = new PullResource(resourceWrapper);
        if (pullResources.putIfAbsent(resourceWrapper.getStreamKey(), pullResource) == null) {
            resourceWrapper.addListener(pullResource);
            pullListener.onAdd(resourceWrapper);
        }
    }

    static boolean contains(String streamKey) {
        return pullResources.containsKey(streamKey);
    }

    public static void remove(String streamKey) {
        PullResource pullResource = pullResources.remove(streamKey);
        if (pullResource != null) {
            pullResource.getResourceWrapper().removeListener(pullResource);
            pullListener.onRemove(streamKey);
        }
    }
}
