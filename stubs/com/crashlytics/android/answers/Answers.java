// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers), which no registry serves: keeps the logged events, sends nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Answers extends Kit {
    private final List<CustomEvent> events = new ArrayList<>();

    // The kit Fabric was started with (null if Fabric was started without it).
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
    }
}
