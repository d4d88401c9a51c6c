/*
 * Static tracker fed by activity lifecycle calls. It counts started activities: the start that
 * lifts the count from 0 begins a session, increments the stored use count, records the first-use
 * time once and dispatches two start events. The stop that brings the count back to 0 adds the
 * elapsed seconds to the stored usage and dispatches the end event. Each start must be paired with
 * a stop for the count to stay right.
 */
package com.tormerio.app.framework;

import android.app.Activity;

import com.tormerio.commons.events.GlobalEventCenter;
import com.tormerio.commons.settings.PreferenceManager;

/**
 * Follows the framework's activities: a session starts with the first started activity and ends when the last
 * one stops. Keeps the use count, the total usage time and the time of the first use.
 */
public class ApplicationState {

    /**
     * These keys persist in preferences across launches.
     */
    private static final String PREF_KEY_USE_COUNT = "hs.app.session.use_count";
    private static final String PREF_KEY_USAGE_SECONDS = "hs.app.session.usage_seconds";
    private static final String PREF_KEY_FIRST_USE_TIME = "hs.app.session.first_use_time";

    /**
     * Activities started and not yet stopped; a session is open while this is above zero.
     */
    private static int startedActivities;
    private static long sessionStartTime;
    /**
     * The most recently created or started activity.
     */
    private static Activity currentActivity;

    public static void onActivityCreated(Activity activity) {
        currentActivity = activity;
    }

    public static void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // Post-increment tests the old value, so only the first start runs the block. For example,
        // two starts move the count 0→1, which begins the session, then 1→2, which does nothing.
        if (startedActivities++ == 0) {
            sessionStartTime = System.currentTimeMillis();
            PreferenceManager preferences = PreferenceManager.getInstance();
            preferences.commitInt(PREF_KEY_USE_COUNT, getUseCount() + 1);
            // Written once, so later sessions never overwrite the first-use time.
            if (!preferences.contains(PREF_KEY_FIRST_USE_TIME)) {
                preferences.commitLong(PREF_KEY_FIRST_USE_TIME, sessionStartTime);
            }
            GlobalEventCenter.dispatchEvent("hs.app.session.SESSION_START", null);
            GlobalEventCenter.dispatchEvent("hs.diverse.session.SESSION_START", null);
        }
    }

    public static void onActivityStopped(Activity activity, boolean backPressed) {
        // The guard keeps an unmatched stop from driving the count negative.
        if (startedActivities > 0 && --startedActivities == 0) {
            // Integer division truncates, so a 2900 ms session adds 2 seconds.
            long seconds = (System.currentTimeMillis() - sessionStartTime) / 1000;
            PreferenceManager.getInstance().commitLong(PREF_KEY_USAGE_SECONDS, getUsageTime() + seconds);
            GlobalEventCenter.dispatchEvent("hs.app.session.SESSION_END", null);
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is still current, so destroying an older activity
        // keeps the newer one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isSessionStarted() {
        return startedActivities > 0;
    }

    public static int getUseCount() {
        return PreferenceManager.getInstance().readInt(PREF_KEY_USE_COUNT, 0);
    }

    /** Total usage in seconds. */
    public static long getUsageTime() {
        return PreferenceManager.getInstance().readLong(PREF_KEY_USAGE_SECONDS, 0);
    }

    public static long getFirstUseTime() {
        // Before any session has been recorded, this returns the current time.
        return PreferenceManager.getInstance().readLong(PREF_KEY_FIRST_USE_TIME, System.currentTimeMillis());
    }

    public static boolean shouldDropFailedEvents() {
        return false;
    }
}
