/*
 * Pairs a StatsViewer with whether it is an ongoing update or the viewer's end.
 * StatisticsManager.batchViewer serializes a list of these, and the getters give each entry's JSON
 * fields.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.nordara.storm.cloud.statistics.models.StatsViewer;
import com.nordara.storm.cloud.statistics.models.Type;

/**
 * One viewer entry of a statistics batch.
 */
public class RAWViewerPacket {
    private final Type type;
    private final StatsViewer viewer;

    public RAWViewerPacket(Type type, StatsViewer viewer) {
        this.type = type;
        this.viewer = viewer;
    }

    public Type getType() {
        return type;
    }

    public StatsViewer getViewer() {
        return viewer;
    }
}
