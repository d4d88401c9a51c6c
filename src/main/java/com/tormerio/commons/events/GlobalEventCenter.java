/*
 * Exposes one process-wide EventCenter through static methods, so any code can register, remove or
 * dispatch listeners by event name without holding a reference. Each method forwards its arguments
 * unchanged to the shared instance.
 */
package com.tormerio.commons.events;

import com.tormerio.commons.settings.ParamBundle;

/**
 * The app-wide EventCenter.
 */
public class GlobalEventCenter {

    /**
     * Created once when the class loads, so every caller shares the same registrations.
     */
    private static final EventCenter eventCenter = new EventCenter();

    public static void addListener(String eventName, EventListener listener) {
        eventCenter.addListener(eventName, listener);
    }

    public static void removeListener(String eventName, EventListener listener) {
        eventCenter.removeListener(eventName, listener);
    }

    public static void removeListenerFromAll(EventListener listener) {
        eventCenter.removeListenerFromAll(listener);
    }

    public static void dispatchEvent(String eventName, ParamBundle param) {
        eventCenter.dispatchEvent(eventName, param);
    }
}
