/*
 * Holds the current cloud and stream for one stream key and keeps registered listeners told about
 * every change to them. Each updateResource overload applies a change to the shared stream or
 * cloud, stamps lastUpdate and then calls onCloudUpdate on the listeners. Each removeResource
 * overload calls onCloudRemove and clears the matching part of the stream. The stream, listener
 * list and timestamp are shared by all these methods, so a listener callback sees whatever state
 * the calling method has left at that point.
 */
package com.nordara.storm.cloud;

import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.ICloudChangeListener;
import com.nordara.storm.cloud.models.Source;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.Target;
import com.nordara.storm.cloud.models.Theme;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

public class ResourceWrapper {

    private Cloud cloud;
    private Stream stream;

    private ArrayList<ICloudChangeListener> listeners = new ArrayList<>();
    /**
     * Starts at construction time, so a wrapper that was never updated reports when it was
     * created.
     */
    private long lastUpdate = System.currentTimeMillis();

    private String streamKey;


    public ResourceWrapper(String streamKey) {
        this.streamKey = streamKey;
    }

    public ResourceWrapper(Cloud cloud, Stream stream, String streamKey) {
        this.cloud = cloud;
        this.stream = stream;
        this.streamKey = streamKey;
    }

    /**
     * Replaces the stream and notifies listeners about every part that changed
     *
     * @param newStream
     */
    public void updateResource(Stream newStream) {

        // Every flag is computed before the stream is replaced, because each compares the old
        // stream with the new one.
        boolean isStreamUpdated = getStream() == null || !getStream().equals(newStream);
        // Null-aware comparison. With no previous stream, the theme counts as changed only if the
        // new one is non-null. If both themes are null, it is unchanged. If exactly one is null,
        // it is changed. Otherwise equals decides. Example: old theme null and new theme T gives
        // true.
        boolean isThemeUpdated = getStream() == null ? newStream.getTheme() != null : getStream().getTheme() == null && newStream.getTheme() == null ? false : getStream().getTheme() == null || newStream.getTheme() == null ? true : !getStream().getTheme().equals(newStream.getTheme());
        boolean isSourceUpdated = getStream() == null ? newStream.getSource() != null : getStream().getSource() == null && newStream.getSource() == null ? false : getStream().getSource() == null || newStream.getSource() == null ? true : !getStream().getSource().equals(newStream.getSource());
        // Targets are compared as collections with matching counts, ignoring order, so [A, B]
        // replaced by [B, A] sends no targets notification.
        boolean areTargetsUpdated = getStream() == null ? newStream.getTargets() != null : !CollectionUtils.isEqualCollection(getStream().getTargets(), newStream.getTargets());

        stream = newStream;
        lastUpdate = System.currentTimeMillis();

        // Looping over a copy lets a listener add or remove listeners from inside its callback
        // without disturbing the iteration.
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<>(listeners);

        // Notifications go out in the order stream, theme, source, targets, so one call can reach
        // a listener up to four times.
        if (isStreamUpdated) {
            for (ICloudChangeListener listener : listenersCopy) {
                listener.onCloudUpdate(getStream());
            }
        }

        if (isThemeUpdated) {
            for (ICloudChangeListener listener : listenersCopy) {
                listener.onCloudUpdate(getStream().getTheme());
            }
        }

        if (isSourceUpdated) {
            for (ICloudChangeListener listener : listenersCopy) {
                listener.onCloudUpdate(getStream().getSource());
            }
        }

        if (areTargetsUpdated) {
            for (ICloudChangeListener listener : listenersCopy) {
                listener.onCloudUpdate(getStream().getTargets());
            }
        }

    }

    /**
     * The cloud is replaced and announced even when it is equal to the old one. Null entries in
     * the listener list are skipped.
     */
    public void updateResource(Cloud newCloud) {
        cloud = newCloud;
        lastUpdate = System.currentTimeMillis();

        for (ICloudChangeListener listener : listeners) {
            if (listener != null) {
                listener.onCloudUpdate(cloud);
            }
        }
    }

    /**
     * Listeners are notified even when there is no stream. In that case they receive a null stream
     * and then the theme.
     */
    public void updateResource(Theme theme) {
        if (stream != null) {
            getStream().setTheme(theme);
        }
        lastUpdate = System.currentTimeMillis();

        for (ICloudChangeListener listener : listeners) {
            listener.onCloudUpdate(stream);
            listener.onCloudUpdate(theme);
        }

    }

    /**
     * With no stream, nothing is changed, stamped or announced.
     */
    public void updateResource(Source source) {

        if (stream == null) {
            return;
        }
        getStream().setSource(source);
        lastUpdate = System.currentTimeMillis();

        for (ICloudChangeListener listener : listeners) {
            listener.onCloudUpdate(stream);
            listener.onCloudUpdate(source);
        }

    }

    /**
     * Only the first target whose id matches is replaced. For example, targets [id1, id2] updated
     * with id2 replace index 1. With no match, neither lastUpdate nor listeners are touched.
     */
    public void updateResource(Target target) {

        if (stream == null) {
            return;
        }

        if (getStream().getTargets() == null) {
            return;
        }

        for (int i = 0; i < getStream().getTargets().size(); i++) {
            if (getStream().getTargets().get(i).getId().equals(target.getId())) {
                getStream().getTargets().set(i, target);
                lastUpdate = System.currentTimeMillis();
                for (ICloudChangeListener listener : listeners) {
                    listener.onCloudUpdate(stream);
                    listener.onCloudUpdate(target);
                }
                return;
            }
        }

    }

    /**
     * Add a cloud change listener
     *
     * @param listener
     */
    public void addListener(ICloudChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * removes a cloud change listener
     *
     * @param listener
     */
    public void removeListener(ICloudChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are told before the stream is cleared, so getStream() still returns it inside the
     * callback.
     */
    public void removeResource(Stream stream) {
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<>(listeners);
        for (ICloudChangeListener listener : listenersCopy) {
            listener.onCloudRemove(stream);
        }
        this.stream = null;
        lastUpdate = System.currentTimeMillis();
    }

    public void removeResource(Source source) {
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<>(listeners);
        for (ICloudChangeListener listener : listenersCopy) {
            listener.onCloudRemove(source);
        }
        if (stream != null) {
            stream.setSource(null);
        }
        lastUpdate = System.currentTimeMillis();
    }

    public void removeResource(Target target) {

        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<>(listeners);
        for (ICloudChangeListener listener : listenersCopy) {
            listener.onCloudRemove(target);
        }
        if (stream != null && stream.getTargets() != null) {
            // This removes every target that shares the removed target's id, not just the first
            // one.
            stream.getTargets().removeIf(t -> t.getId().equals(target.getId()));
        }
        lastUpdate = System.currentTimeMillis();
    }


    /**
     * Unlike the other removals, the theme is cleared before listeners run, so the stream they
     * read already has no theme.
     */
    public void removeResource(Theme theme) {
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<>(listeners);
        if (stream != null) {
            stream.setThemeId(null);
            stream.setTheme(null);
        }
        for (ICloudChangeListener listener : listenersCopy) {
            listener.onCloudRemove(theme);
        }

        lastUpdate = System.currentTimeMillis();
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public Stream getStream() {
        return stream;
    }

    public Cloud getCloud() {
        return cloud;
    }

    /**
     * Returns the live list, so changes made through it alter who gets notified.
     */
    public ArrayList<ICloudChangeListener> getListeners() {
        return listeners;
    }
}
