package net.vallara.ads.common.session;

import android.app.Activity;
import android.content.Intent;

import net.vallara.ads.common.broadcast.PermissionNames;

/**
 * Counts the started activities: a session starts with the first and ends when the last stops,
 * announced by the broadcasts that SessionEvents receives.
 */
public class SessionTracker {

    private static int startedActivities;

    public static void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            send(activity, "net.acb.diverse.session.SESSION_START");
        }
    }

    public static void onActivityStopped(Activity activity, boolean isFinishing) {
        if (startedActivities > 0 && --startedActivities == 0) {
            send(activity, "net.acb.diverse.session.SESSION_END");
        }
    }

    public static boolean isSessionActive() {
        return startedActivities > 0;
    }

    private static void send(Activity activity, String action) {
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()), PermissionNames.getPermissionName(activity));
    }
}
