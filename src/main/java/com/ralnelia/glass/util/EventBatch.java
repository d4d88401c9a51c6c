/*
 * Collects analytics events with string attributes and sends them through EventLogger, either
 * directly or through a shared static queue. Each instance maps event names to attributes, so
 * recording the same name twice merges the attributes into one event. flush sends an instance's
 * events at once. commitPending hands the instance's map to the queue and starts a fresh one, and
 * flushAll later sends and empties every queued map.
 */
package com.ralnelia.glass.util;

import android.text.TextUtils;

import com.tormerio.app.analytics.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventBatch {

    private static List<HashMap<String, HashMap<String, String>>> pendingBatches = new ArrayList<>();

    private HashMap<String, HashMap<String, String>> pendingEvents;

    public EventBatch() {
        pendingEvents = new HashMap<>();
    }

    private void submitBatch(HashMap<String, HashMap<String, String>> batch) {
        // Events without attributes use the name-only call. HashMap iteration order decides the
        // send order.
        for (String eventName : batch.keySet()) {
            HashMap<String, String> attributes = batch.get(eventName);
            if (attributes.isEmpty()) {
                EventLogger.logEvent(eventName);
            } else {
                EventLogger.logEvent(eventName, attributes);
            }
        }
    }

    public static void flushAll() {
        if (pendingBatches == null) {
            return;
        }
        if (pendingBatches.isEmpty()) {
            return;
        }

        // Locking the list keeps commitPending from adding to it while it is being sent and
        // cleared.
        synchronized (pendingBatches) {
            EventBatch eventBatch = new EventBatch();
            for (HashMap<String, HashMap<String, String>> batch : pendingBatches) {
                eventBatch.submitBatch(batch);
            }
            pendingBatches.clear();
        }
    }

    public synchronized void flush() {
        submitBatch(pendingEvents);
        pendingEvents.clear();
    }

    public synchronized void recordEvent(String eventName, String paramName, String paramValue) {
        // The event is registered even when the parameter is dropped, so recordEvent(name, null,
        // null) logs a bare event. A repeated parameter name overwrites the earlier value.
        HashMap<String, String> eventValues = pendingEvents.get(eventName);
        if (eventValues == null) {
            eventValues = new HashMap<>();
            pendingEvents.put(eventName, eventValues);
        }
        if (TextUtils.isEmpty(paramValue) || TextUtils.isEmpty(paramName)) {
            return;
        }
        eventValues.put(paramName, paramValue);
    }

    // Moves the current events into the shared queue, sent later by flushAll().
    public synchronized void commitPending() {
        if (pendingBatches == null) {
            pendingBatches = new ArrayList<>();
        }

        synchronized (pendingBatches) {
            // The map itself is queued, so a new one must replace it; otherwise later records
            // would land in the queued batch.
            pendingBatches.add(pendingEvents);
            pendingEvents = new HashMap<>();
        }
    }

}
