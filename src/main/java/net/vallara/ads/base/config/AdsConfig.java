/*
 * Static front for ad settings. The typed getters read from a ConfigSource installed with
 * setConfig. While no source is set they return the caller's default, or an empty map. Writes and
 * listener registrations are dropped in that state, so a source must be installed before listeners
 * are added. Two other maps, default values and cached strings, are held apart from the source and
 * are replaced whole by their setters.
 */
package net.vallara.ads.base.config;

import java.util.HashMap;
import java.util.Map;

import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.goldeneye.config.ConfigSource;

public class AdsConfig {

    /**
     * Null until setConfig runs, and every method that uses it checks for null first.
     */
    private static ConfigSource config;
    private static Map<String, ?> defaultValues = new HashMap<>();

    private static Map<String, ?> cachedStrings = new HashMap<>();

    public static float getFloat(float def, String... path) {
        if (config != null) {
            return config.getFloat(def, path);
        } else {
            return def;
        }

    }

    public static int getInt(int def, String... path) {
        if (config != null) {
            return config.getInt(def, path);
        } else {
            return def;
        }
    }

    /**
     * Only a value from the source is trimmed; the default comes back exactly as given.
     */
    public static String getString(String def, String... path) {
        if (config != null) {
            return config.getString(def, path).trim();
        } else {
            return def;
        }
    }

    /**
     * Looks the name up in the cached-strings map, not in the config source. A missing name gives
     * null; a non-String value fails the cast, which is caught and leaves the empty string.
     */
    public static String getString(String name) {
        String value = "";
        try {

            value = (String) cachedStrings.get(name);
        } catch (Throwable e) {
        }
        return value;
    }

    public static String getModuleName() {
        return getString("acbads");
    }

    public static Map<String, ?> getDefaultValues() {
        return defaultValues;
    }

    public static boolean getBoolean(boolean def, String... path) {
        if (config != null) {
            return config.getBoolean(def, path);
        } else {
            return def;
        }
    }

    /**
     * With no source set this returns a new empty map, so callers can read keySet without a null
     * check.
     */
    public static Map<String, ?> getMap(String... path) {
        if (config != null) {
            return config.getMap(path);
        } else {
            return new HashMap<String, Object>();
        }
    }


    public static void setValue(String key, Object value) {
        if (config != null) {
            config.setValue(key, value);
        }
    }

    /**
     * A null map is ignored and the previous map is kept.
     */
    public static void setDefaultValues(Map<String, ?> map) {
        if (map != null) {
            defaultValues = map;
        }
    }

    public static void setCachedStrings(Map<String, ?> map) {
        if (map != null) {
            cachedStrings = map;
        }
    }

    public static void addListener(ConfigChangeListener listener) {
        if (config != null) {
            config.addListener(listener);
        }
    }

    public static void removeListener(ConfigChangeListener listener) {
        if (config != null) {
            config.removeListener(listener);
        }
    }

    /**
     * Passing null sends every getter back to its defaults.
     */
    public static void setConfig(ConfigSource config) {
        AdsConfig.config = config;
    }

}
