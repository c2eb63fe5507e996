/*
 * Keeps a stream's publish username and password as values compared field by field. Stream builds
 * one from an empty object when the record has no credentials, which leaves both fields null.
 */
package com.nordara.storm.cloud.models;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The username and password an encoder must publish a stream with: {"username", "password"}.
 */
public class Credentials {
    private final String username;
    private final String password;

    public Credentials(JSONObject json) {
        // An entry that is absent or JSON null gives null.
        username = json.optString("username", null);
        password = json.optString("password", null);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Credentials && Objects.equals(username, ((Credentials) o).username) && Objects.equals(password, ((Credentials) o).password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }
}
