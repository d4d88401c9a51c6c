package com.ralnelia.glass;

import com.tormerio.app.analytics.EventLogger;

import net.vallara.common.analytics.loggers.FlurryLogger;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The analytics events the app logs from now on, as "name{params}": EventLogger's Flurry logger is swapped for one
 * that keeps them.
 */
class RecordedEvents extends FlurryLogger {

    final List<String> events = new ArrayList<>();

    private RecordedEvents() {
        super(RuntimeEnvironment.getApplication());
    }

    static RecordedEvents record() {
        RecordedEvents recorded = new RecordedEvents();
        // Only events logged after this call are kept.
        EventLogger.setFlurryLogger(recorded);
        return recorded;
    }

    @Override
    public void logEvent(String eventName, Map<String, String> eventParams) {
        // Appends the map's toString. No params gives "name{}"; one param gives, for example,
        // "name{action=on}".
        events.add(eventName + eventParams);
    }
}
