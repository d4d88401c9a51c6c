/*
 * Wraps an external analytics logger so that calls are dropped silently when its class cannot be
 * loaded. The varargs overload logs only on devices picked by the sampling check, while the map
 * overload logs whenever the logger exists.
 */
package net.vallara.ads.common.analytics;

import java.util.Map;

import com.tormerio.app.analytics.EventLogger;

import net.vallara.ads.base.analytics.FlurrySampling;

public class Analytics {
    public static void logEvent(String eventId, Map<String, Object> paramMap) {
        if (isAvailable()) {
            EventLogger.logEvent(eventId, paramMap);
        }
    }

    /**
     * Unlike the map overload, this one also requires the device to be sampled, so most calls from
     * unsampled devices never reach the logger.
     */
    public static void logEvent(String eventId, String... params) {
        if (isAvailable() && FlurrySampling.isDeviceSampled()) {
            EventLogger.logEvent(eventId, params);
        }
    }

    public static boolean isAvailable() {
        boolean valid = false;
        try {
            // Fails when the analytics library is not on the classpath.
            EventLogger.class.getSimpleName();
            valid = true;
        } catch (Throwable ignored) {
        }
        return valid;
    }
}
