package com.nordara.storm.cloud.models;

import com.nordara.storm.cloud.ResourceWrapper;

/**
 * Told by PullService when a published PULL stream appears in the cloud and when it is dropped.
 */
public interface IPullListener {
    void onAdd(ResourceWrapper resourceWrapper);

    void onRemove(String streamKey);
}
