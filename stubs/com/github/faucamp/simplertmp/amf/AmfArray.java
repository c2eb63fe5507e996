/*
 * Stand-in for the AMF0 value classes of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form.
 */
package com.github.faucamp.simplertmp.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * An AMF0 strict array: its values in order.
 */
public class AmfArray implements AmfData {

    private final List<AmfData> items;

    public AmfArray(List<AmfData> items) {
        this.items = new ArrayList<>(items);
    }

    public List<AmfData> getItems() {
        return items;
    }

    public int getLength() {
        return items.size();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
