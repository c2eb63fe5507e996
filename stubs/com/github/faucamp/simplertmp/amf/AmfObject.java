/*
 * Stand-in for the AMF0 value classes of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form.
 */
package com.github.faucamp.simplertmp.amf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AMF0 object: named values in the order they were read.
 */
public class AmfObject implements AmfData {

    public final Map<String, AmfData> properties = new LinkedHashMap<>();

    @Override
    public String toString() {
        return properties.toString();
    }
}
