package com.tormerio.app.analytics;

import net.vallara.common.analytics.loggers.FlurryLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics events. Each event goes to the Flurry logger the analytics starter set up; events logged
 * before that are dropped.
 */
public class EventLogger {

    private static FlurryLogger flurryLogger;

    public static void setFlurryLogger(FlurryLogger logger) {
        flurryLogger = logger;
    }

    /**
     * @param keyValuePairs parameter names and values, alternately.
     */
    public static void logEvent(String eventName, String... keyValuePairs) {
        Map<String, String> params = new HashMap<>();
        // Pairs are read two at a time. An odd trailing key with no value is dropped, and a
        // repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            params.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        logEvent(eventName, params);
    }

    /**
     * @param params the event's parameters (values are logged as strings); may be null.
     */
    public static void logEvent(String eventName, Map<String, ?> params) {
        Map<String, String> values = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Null values are logged as the string "null".
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // Read into a local so the null check and the call see the same logger, even if it is
        // replaced in between.
        FlurryLogger logger = flurryLogger;
        if (logger != null) {
            logger.logEvent(eventName, values);
        }
    }
}
