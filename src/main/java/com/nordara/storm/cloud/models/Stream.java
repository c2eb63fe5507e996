/*
 * Parses the "stream" part of a cloud API record into one object and builds the nested Countdown,
 * Theme, Source, Target and Credentials models from their sub-objects. Most fields are fixed at
 * construction. themeId, theme and source can be replaced through setters, and the target list is
 * handed out as the live instance. equals compares every part, so a changed field, a changed
 * nested value or a different target order makes two reads unequal. hashCode uses only id and
 * stream key.
 */
package com.nordara.storm.cloud.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One stream of the cloud, read from the "stream" part of a cloud API record: {"id", "name",
 * "description", "streamKey", "thumbnail", "splashscreen", "encoderMode" (PASSTHROUGH, the
 * default, or a transcoding mode), "sourceType" (PUSH, the default, or PULL), "published",
 * "createdAt" (epoch milliseconds), "countdown", "themeId", "theme", "source", "targets",
 * "credentials"}. Two streams are equal when every one of these parts is.
 */
public class Stream {
    private final String id;
    private final String name;
    private final String description;
    private final String streamKey;
    private final String thumbnail;
    private final String splashscreen;
    private final String encoderMode;
    private final String sourceType;
    private final boolean published;
    private final Date createdAt;
    private final Countdown countdown;
    /**
     * Not final, because setThemeId, setTheme and setSource replace these after parsing. The new
     * values then take part in equals.
     */
    private String themeId;
    private Theme theme;
    private Source source;
    /**
     * Starts empty and is filled only by the constructor. getTargets returns this same list, so a
     * caller that adds or removes entries changes the stream and its equality.
     */
    private final ArrayList<Target> targets = new ArrayList<>();
    private final Credentials credentials;

    public Stream(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        streamKey = json.optString("streamKey", null);
        thumbnail = json.optString("thumbnail", null);
        splashscreen = json.optString("splashscreen", null);
        // Absent or JSON-null values fall back to the defaults. For example, a record without
        // encoderMode reads as PASSTHROUGH, and one without sourceType reads as PUSH.
        encoderMode = json.optString("encoderMode", "PASSTHROUGH");
        sourceType = json.optString("sourceType", "PUSH");
        published = json.optBoolean("published");
        // Null when absent or JSON null; otherwise the epoch milliseconds are turned into a Date.
        createdAt = readDate(json, "createdAt");
        // A missing countdown reads as one that is switched off.
        countdown = new Countdown(json.optJSONObject("countdown", new JSONObject()));
        themeId = json.optString("themeId", null);
        // Checking has and isNull keeps both an absent key and an explicit null away from
        // getJSONObject, which would throw; either case leaves theme null. A value that is present
        // but is not an object still throws.
        theme = json.has("theme") && !json.isNull("theme") ? new Theme(json.getJSONObject("theme")) : null;
        source = json.has("source") && !json.isNull("source") ? new Source(json.getJSONObject("source")) : null;
        // A missing targets array gives an empty list. Each element must be an object, or
        // getJSONObject throws and the whole record fails to parse.
        JSONArray targetList = json.optJSONArray("targets", new JSONArray());
        for (int i = 0; i < targetList.length(); i++) {
            targets.add(new Target(targetList.getJSONObject(i)));
        }
        // Credentials always exist; without a credentials object, both username and password are
        // null.
        credentials = new Credentials(json.optJSONObject("credentials", new JSONObject()));
    }

    /**
     * Package-private so Countdown can share it. A present value must be numeric, or getLong
     * throws. For example, 1500 becomes a Date 1.5 seconds after the epoch.
     */
    static Date readDate(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? new Date(json.getLong(key)) : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSplashscreen() {
        return splashscreen;
    }

    public String getEncoderMode() {
        return encoderMode;
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isPublished() {
        return published;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Countdown getCountdown() {
        return countdown;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public ArrayList<Target> getTargets() {
        return targets;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Stream)) {
            return false;
        }
        Stream other = (Stream) o;
        // targets.equals compares the two lists element by element in order, so the same targets
        // in a different order make the streams unequal.
        return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && Objects.equals(streamKey, other.streamKey) && Objects.equals(thumbnail, other.thumbnail)
                && Objects.equals(splashscreen, other.splashscreen) && Objects.equals(encoderMode, other.encoderMode)
                && Objects.equals(sourceType, other.sourceType) && published == other.published
                && Objects.equals(createdAt, other.createdAt) && Objects.equals(countdown, other.countdown)
                && Objects.equals(themeId, other.themeId) && Objects.equals(theme, other.theme) && Objects.equals(source, other.source)
                && targets.equals(other.targets) && Objects.equals(credentials, other.credentials);
    }

    @Override
    public int hashCode() {
        // Only id and streamKey are hashed. Streams that are equal under equals share both, so the
        // contract holds, and a stream keeps its hash when the setters change its theme or source.
        return Objects.hash(id, streamKey);
    }
}
