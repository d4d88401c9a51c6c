// Stand-in for the com.eventtracking event-tracking SDK, which no registry serves: a named event with attributes.
package com.eventtracking.core.api;

import java.util.HashMap;
import java.util.Map;

public class TrackedEvent {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();

    public TrackedEvent(String name) {
        this.name = name;
    }

    public TrackedEvent putAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
