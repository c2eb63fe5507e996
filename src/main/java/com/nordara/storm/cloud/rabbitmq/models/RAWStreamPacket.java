/*
 * Pairs a StatsStream with whether it is an ongoing update or the end of the stream.
 * StatisticsManager.batchStream serializes a list of these, and the getters give each entry's JSON
 * fields.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.nordara.storm.cloud.statistics.models.StatsStream;
import com.nordara.storm.cloud.statistics.models.Type;

/**
 * One stream entry of a statistics batch.
 */
public class RAWStreamPacket {
    private final Type type;
    private final StatsStream stream;

    public RAWStreamPacket(Type type, StatsStream stream) {
        this.type = type;
        this.stream = stream;
    }

    public Type getType() {
        return type;
    }

    public StatsStream getStream() {
        return stream;
    }
}
