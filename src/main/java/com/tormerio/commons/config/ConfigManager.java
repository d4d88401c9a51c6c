package com.tormerio.commons.config;

import net.vallara.ads.common.concurrent.MapValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's config, loaded by AppFramework from the asset its getConfigName() names; values are read by path.
 */
public class ConfigManager {

    private static Map<String, Object> config = new HashMap<>();

    public static void load(Map<String, Object> map) {
        config = map != null ? map : new HashMap<String, Object>();
    }

    public static Map<String, Object> getConfigMap() {
        return config;
    }

    public static String getString(String... path) {
        return MapValues.getString(config, "", path);
    }

    public static int getInteger(String... path) {
        return MapValues.getInt(config, 0, path);
    }

    public static float getFloat(String... path) {
        return MapValues.getFloat(config, 0f, path);
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        return MapValues.getBoolean(config, defaultValue, path);
    }

    public static List<?> getList(String... path) {
        return MapValues.getList(config, path);
    }

    /** Whether the config marks this user as restricted (libCommons.RestrictedUser); false when absent. */
    public static boolean isRestrictedUser() {
        return getBoolean(false, "libCommons", "RestrictedUser");
    }
}
