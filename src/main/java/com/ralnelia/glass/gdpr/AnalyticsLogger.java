/*
 * Sends a named event with string attributes to both Answers and EventLogger. It does this only
 * after GdprManager reports that its SDK has started; events logged before that are dropped, not
 * queued.
 */
package com.ralnelia.glass.gdpr;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.settings.Logger;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {

    /**
     * Behaves like the two-argument form with an empty attribute map.
     */
    public static void logEvent(String eventName) {
        logEvent(eventName, new HashMap<String, String>());
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        if (GdprManager.getInstance().isInitialized()) {
            CustomEvent event = new CustomEvent(eventName);
            // Each map entry becomes one custom attribute on the event, so params must not be
            // null.
            for (String key : params.keySet()) {
                event.putCustomAttribute(key, params.get(key));
            }
            Logger.debug("FlurryWithAnswers", eventName);
            Answers.getInstance().logCustom(event);

            EventLogger.logEvent(eventName, params);
        }
    }

}
