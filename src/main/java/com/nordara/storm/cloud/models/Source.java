/*
 * Holds a PULL source's id and name as values that cannot change after construction, each null
 * when absent or JSON null. equals and hashCode use both fields, so Stream's equality notices a
 * renamed source.
 */
package com.nordara.storm.cloud.models;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The source a PULL stream takes its media from: {"id", "name"}.
 */
public class Source {
    private final String id;
    private final String name;

    public Source(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Source && Objects.equals(id, ((Source) o).id) && Objects.equals(name, ((Source) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
