// Stand-in for the Flurry Analytics SDK (com.flurry.android), which no registry serves: sessions and events kept in memory, nothing sent.
package com.flurry.android;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static String apiKey;
    private static FlurryAgentListener listener;
    private static boolean sessionActive;
    private static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();

    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
        FlurryAgentListener sessionListener;
        synchronized (FlurryAgent.class) {
            if (apiKey == null || sessionActive) {
                return;
            }
            sessionActive = true;
            sessionListener = listener;
        }
        if (sessionListener != null) {
            sessionListener.onSessionStarted();
        }
    }

    public static synchronized void onEndSession(Context context) {
        sessionActive = false;
    }

    // An event is recorded into the running session; without one (or without init) it fails.
    public static synchronized FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters) {
        if (eventId == null || !sessionActive) {
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        Map<String, String> params = parameters == null ? Collections.<String, String>emptyMap() : new HashMap<>(parameters);
        // Events stay in this list and are never sent, unlike the Flurry SDK, which reports them
        // to its servers.
        events.add(new AbstractMap.SimpleEntry<>(eventId, params));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static class Builder {
        private FlurryAgentListener listener;

        /**
         * This option and the next two are ignored here; the Flurry SDK applies them to its
         * logging and crash reporting.
         */
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureExceptions) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                FlurryAgent.apiKey = apiKey;
                FlurryAgent.listener = listener;
            }
        }
    }
}
