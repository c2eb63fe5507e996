package com.nordara.media.muxer.containers.flv.metadata;

import com.github.faucamp.simplertmp.amf.AmfData;
import com.github.faucamp.simplertmp.amf.AmfObject;

import java.util.Map;

/**
 * One entry of the metadata's "trackinfo" array, as sent by servers that relay recorded files:
 * properties such as length, timescale, language and sampledescription.
 */
public class RawTrackData {

    private final AmfObject trackEntry;
    private final RawMetaData owner;

    public RawTrackData(AmfObject trackEntry, RawMetaData owner) {
        this.trackEntry = trackEntry;
        this.owner = owner;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("track");
        for (Map.Entry<String, AmfData> property : trackEntry.properties.entrySet()) {
            text.append(" | ").append(property.getKey()).append(": ").append(property.getValue());
        }
        return text.toString();
    }
}
