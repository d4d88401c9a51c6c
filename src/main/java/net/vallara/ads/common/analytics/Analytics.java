package net.vallara.ads.common.analytics;

import java.util.Map;

import net.vallara.ads.base.analytics.FlurrySampling;
import net.vallara.common.analytics.AnalyticsReporter;

public class Analytics {
    public static void logEvent(String eventId, Map<String, Object> paramMap) {
        if (isAvailable()) {
            AnalyticsReporter.logEventWithParams(eventId, paramMap);
        }
    }

    public static void logEvent(String eventId, String... params) {
        if (isAvailable() && FlurrySampling.isDeviceSampled()) {
            AnalyticsReporter.logEvent(eventId, params);
        }
    }

    public static boolean isAvailable() {
        boolean valid = false;
        try {
            // Fails when the analytics library is not on the classpath.
            AnalyticsReporter.class.getSimpleName();
            valid = true;
        } catch (Throwable ignored) {
        }
        return valid;
    }
}
