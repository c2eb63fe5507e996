package com.nordara.storm.cloud.models;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The player theme of a stream: {"id", "theme"}, where theme is the value handed to the player.
 */
public class Theme {
    private final String id;
    private final String theme;

    public Theme(JSONObject json) {
        id = json.optString("id", null);
        theme = json.optString("theme", null);
    }

    public String getTheme() {
        return theme;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Theme && Objects.equals(id, ((Theme) o).id) && Objects.equals(theme, ((Theme) o).theme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, theme);
    }
}
