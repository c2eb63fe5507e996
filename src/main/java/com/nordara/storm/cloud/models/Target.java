/*
 * Holds a push target's id and name as values that cannot change after construction, each null
 * when absent or JSON null. Equality over both fields lets Stream compare its target lists element
 * by element.
 */
package com.nordara.storm.cloud.models;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A server the stream is pushed on to: {"id", "name"}.
 */
public class Target {
    private final String id;
    private final String name;

    public Target(JSONObject json) {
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
        return o instanceof Target && Objects.equals(id, ((Target) o).id) && Objects.equals(name, ((Target) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
