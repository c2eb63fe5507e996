package com.nordara.storm.cloud.models;

import java.util.ArrayList;

/**
 * Callbacks of a ResourceWrapper's listeners; the overload called depends on the changed object's
 * type.
 */
public interface ICloudChangeListener {
    void onCloudUpdate(Cloud cloud);

    void onCloudUpdate(Stream stream);
    void onCloudRemove(Stream stream);

    void onCloudUpdate(Source source);
    void onCloudRemove(Source source);

    void onCloudUpdate(ArrayList<Target> targets);
    void onCloudUpdate(Target target);
    void onCloudRemove(Target target);

    void onCloudUpdate(Theme theme);
    void onCloudRemove(Theme theme);
}
