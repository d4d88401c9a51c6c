/*
 * Reads typed values out of nested string-keyed maps, such as those built by JsonUtils, by
 * following a path of keys. resolvePath walks the maps, and each getter then coerces the value it
 * finds or falls back to a default or null. Numeric getters accept Integer, Float, Double and
 * numeric strings. Missing keys, wrong types and unparsable strings all produce the default.
 */
package net.vallara.ads.common.concurrent;

import java.util.List;
import java.util.Map;

public class MapValues {
    public static float getFloat(Map<String, ?> config, float defaultValue, String... keys) {
        try {
            Object value = resolvePath(config, keys);
            if (null != value) {
                // Example: Double 2.5 gives 2.5f, the string " 7 " is trimmed and parsed to 7.0f,
                // and a Boolean falls through to the default.
                if (value instanceof Float) {
                    defaultValue = (Float) value;
                } else if (value instanceof Integer) {
                    defaultValue = (Integer) value;
                } else if (value instanceof Double) {
                    defaultValue = ((Double) value).floatValue();
                } else if (value instanceof String) {
                    try {
                        defaultValue = Float.parseFloat(((String) value).trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (RuntimeException e) {
        }
        return defaultValue;
    }

    public static int getInt(Map<String, ?> config, int defaultValue, String... keys) {
        try {
            Object value = resolvePath(config, keys);
            if (null != value) {
                if (value instanceof Integer) {
                    defaultValue = (Integer) value;
                } else if (value instanceof Double) {
                    // Fractions truncate toward zero, so 2.9 gives 2 and -2.9 gives -2; values
                    // beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
                    defaultValue = ((Double) value).intValue();
                } else if (value instanceof Float) {
                    defaultValue = ((Float) value).intValue();
                } else if (value instanceof String) {
                    try {
                        // The string must be a whole number: "3.5" fails to parse and leaves the
                        // default.
                        defaultValue = Integer.parseInt(((String) value).trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (RuntimeException e) {
        }
        return defaultValue;
    }

    public static String getString(Map<String, ?> config, String defaultValue, String... keys) {
        String result = getStringOrNull(config, keys);
        return (result != null) ? result : defaultValue;
    }

    /**
     * Numbers go through String.valueOf, so Double 1.0 gives "1.0"; booleans, maps and lists give
     * null.
     */
    public static String getStringOrNull(Map<String, ?> config, String... keys) {
        Object value = resolvePath(config, keys);
        if (value != null) {
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Integer || value instanceof Double || value instanceof Float) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    public static boolean getBoolean(Map<String, ?> config, boolean defaultValue, String... keys) {
        try {
            Object value = resolvePath(config, keys);
            // Only an actual Boolean counts; the string "true" is ignored and the default is
            // returned.
            if (null != value && value instanceof Boolean) {
                defaultValue = (Boolean) value;
            }
        } catch (RuntimeException e) {
        }
        return defaultValue;
    }

    public static List<?> getList(Map<String, ?> config, String... keys) {
        Object value = resolvePath(config, keys);
        return (null != value && value instanceof List) ? (List<?>) value : null;
    }

    public static Map<String, ?> getMap(Map<String, ?> config, String... keys) {
        Object value = resolvePath(config, keys);
        return (null != value && value instanceof Map) ? (Map<String, ?>) value : null;
    }

    /**
     * With no keys, the config itself is returned, and a null or empty config returns null before
     * any lookup. Each key except the last must lead to another Map, or the result is null; the
     * value under the last key is returned whatever its type. Example: for {a:{b:5}}, the path a,b
     * returns 5, the path a returns the inner map, and the path a,b,c returns null because 5 is
     * not a Map.
     */
    private static Object resolvePath(Map<String, ?> config, String... keyPath) {
        if (config == null || config.isEmpty())
            return null;
        Object value = config;
        int index = 0;
        for (String key : keyPath) {
            value = ((Map<?, ?>) value).get(key);
            index++;
            if (index == keyPath.length) {
                break;
            }
            if (value != null && value instanceof Map) {
                continue;
            }
            value = null;
            break;
        }
        return value;
    }
}
