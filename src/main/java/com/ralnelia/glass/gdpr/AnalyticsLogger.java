package com.ralnelia.glass.gdpr;

import com.b.a.a.k;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.settings.Logger;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {

    public static void logEvent(String eventName) {
        logEvent(eventName, new HashMap<String, String>());
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        if (GdprManager.getInstance().isInitialized()) {
            k event = new k(eventName);
            for (String key : params.keySet()) {
                event.a(key, params.get(key));
            }
            Logger.debug("FlurryWithAnswers", eventName);
            com.b.a.a.a_2.c().a(event);

            EventLogger.logEvent(eventName, params);
        }
    }

}
