// Stand-in for the com.eventtracking event-tracking SDK, which no registry serves: keeps the logged events, sends nothing.
package com.eventtracking.core.api;

import java.util.ArrayList;
import java.util.List;

public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    private final List<TrackedEvent> events = new ArrayList<>();

    public static EventTracker getInstance() {
        return instance;
    }

    public synchronized void logEvent(TrackedEvent event) {
        events.add(event);
    }
}
