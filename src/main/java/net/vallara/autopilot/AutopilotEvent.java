package net.vallara.autopilot;

/**
 * Events for Autopilot, the maker's remote experiment service. The service is not part of this app, so there is
 * nobody to tell that the user is active.
 */
public class AutopilotEvent {

    public static void onActive() {
    }
}
