/*
 * Callbacks for cloud model changes: an update overload for each entity kind, and remove callbacks
 * only for streams, sources and targets.
 */
package com.nordara.storm.cloud.models;

import java.util.ArrayList;

public interface IStormCloudListener {
    void onCloudStreamUpdate(Cloud cloud);

    void onCloudStreamUpdate(Stream stream);
    void onCloudRemove(Stream stream);

    void onCloudStreamUpdate(Source source);
    void onCloudRemove(Source source);

    /**
     * Receives a whole list of targets in one call, alongside the single-target overload.
     */
    void onCloudStreamUpdate(ArrayList<Target> targets);
    void onCloudStreamUpdate(Target target);
    void onCloudRemove(Target target);

    void onCloudStreamUpdate(Theme theme);
}
