/*
 * Ties one PullResource to cloud events so that its pull is dropped from PullService when its
 * stream stops qualifying or is removed.
 */
package com.nordara.storm.cloud.models;

import com.nordara.storm.cloud.PullService;

import java.util.ArrayList;

public class PullResourceStormCloudListener implements IStormCloudListener {
    private PullResource pullResource;
    public PullResourceStormCloudListener(PullResource pullResource) {
        this.pullResource = pullResource;
    }

    @Override
    public void onCloudStreamUpdate(Cloud cloud) {

    }

    @Override
    public void onCloudStreamUpdate(Stream stream) {
        // Removes the pull if the source type is anything but "PULL" or the stream is unpublished.
        // The key comes from the held resource, not from the event's stream.
        if (!stream.getSourceType().equals("PULL") || !stream.isPublished()) {
            PullService.remove(pullResource.getResourceWrapper().getStream().getStreamKey());
        }
    }

    @Override
    public void onCloudRemove(Stream stream) {
        PullService.remove(pullResource.getResourceWrapper().getStream().getStreamKey());
    }

    @Override
    public void onCloudStreamUpdate(Source source) {

    }

    @Override
    public void onCloudRemove(Source source) {
        // Any source removal drops this resource's pull, whichever source was removed.
        PullService.remove(pullResource.getResourceWrapper().getStream().getStreamKey());
    }

    @Override
    public void onCloudStreamUpdate(ArrayList<Target> targets) {

    }

    @Override
    public void onCloudStreamUpdate(Target target) {

    }

    @Override
    public void onCloudRemove(Target target) {

    }

    @Override
    public void onCloudStreamUpdate(Theme theme) {

    }
}
