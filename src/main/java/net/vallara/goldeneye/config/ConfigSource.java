/*
 * Every read and write is synchronized on the instance. The getters pass a key path and a caller
 * default to MapValues.
 */
package net.vallara.goldeneye.config;

import net.vallara.ads.common.concurrent.MapValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ads config: a map read by path. A value set on it changes the config and tells the listeners.
 */
public class ConfigSource {

    /**
     * Holds a copy of the top-level entries of the initial map. Nested maps stay shared with the
     * caller.
     */
    private final Map<String, Object> config = new HashMap<>();
    private final List<ConfigChangeListener> listeners = new ArrayList<>();

    /**
     * A null map gives an empty config.
     */
    public ConfigSource(Map<String, ?> config) {
        if (config != null) {
            this.config.putAll(config);
        }
    }

    public synchronized float getFloat(float def, String... path) {
        return MapValues.getFloat(config, def, path);
    }

    public synchronized int getInt(int def, String... path) {
        return MapValues.getInt(config, def, path);
    }

    public synchronized String getString(String def, String... path) {
        return MapValues.getString(config, def, path);
    }

    public synchronized boolean getBoolean(boolean def, String... path) {
        return MapValues.getBoolean(config, def, path);
    }

    public synchronized Map<String, ?> getMap(String... path) {
        Map<String, ?> map = MapValues.getMap(config, path);
        // Never returns null. When nothing is found, the caller gets a new empty map, and writing
        // to it does not change the config.
        return map != null ? map : new HashMap<String, Object>();
    }

    public synchronized void setValue(String key, Object value) {
        // Sets only a top-level key, not a path. The listeners are told on every call, even when
        // the value does not change.
        config.put(key, value);
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        // Listeners run while this instance's lock is held.
        for (ConfigChangeListener listener : new ArrayList<>(listeners)) {
            listener.onConfigChanged();
        }
    }

    public synchronized void addListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }
}
