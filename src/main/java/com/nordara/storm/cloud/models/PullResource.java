package com.nordara.storm.cloud.models;

import com.nordara.storm.cloud.ResourceWrapper;

import java.util.ArrayList;

/**
 * One published PULL stream that PullService handed to the pull listener. It listens on the
 * stream's ResourceWrapper and passes every change on to its PullResourceStormCloudListener, which
 * ends the pull through PullService.remove.
 */
public class PullResource implements ICloudChangeListener {
    private final ResourceWrapper resourceWrapper;
    private final IStormCloudListener listener;

    public PullResource(ResourceWrapper resourceWrapper) {
        this.resourceWrapper = resourceWrapper;
        this.listener = new PullResourceStormCloudListener(this);
    }

    public ResourceWrapper getResourceWrapper() {
        return resourceWrapper;
    }

    @Override
    public void onCloudUpdate(Cloud cloud) {
        listener.onCloudStreamUpdate(cloud);
    }

    @Override
    public void onCloudUpdate(Stream stream) {
        listener.onCloudStreamUpdate(stream);
    }

    @Override
    public void onCloudRemove(Stream stream) {
        listener.onCloudRemove(stream);
    }

    @Override
    public void onCloudUpdate(Source source) {
        listener.onCloudStreamUpdate(source);
    }

    @Override
    public void onCloudRemove(Source source) {
        listener.onCloudRemove(source);
    }

    @Override
    public void onCloudUpdate(ArrayList<Target> targets) {
        listener.onCloudStreamUpdate(targets);
    }

    @Override
    public void onCloudUpdate(Target target) {
        listener.onCloudStreamUpdate(target);
    }

    @Override
    public void onCloudRemove(Target target) {
        listener.onCloudRemove(target);
    }

    @Override
    public void onCloudUpdate(Theme theme) {
        listener.onCloudStreamUpdate(theme);
    }

    /**
     * IStormCloudListener has no call for a removed theme, and a theme does not matter to a pull.
     */
    @Override
    public void onCloudRemove(Theme theme) {
    }
}
