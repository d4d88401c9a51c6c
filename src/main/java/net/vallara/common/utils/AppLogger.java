/*
 * Static logging facade that forwards debug, info, warn and error messages to android.util.Log,
 * with the untagged overloads using "DefaultTag". Each message passes through isEnabled. While the
 * state is NOT_SET, that check follows the app's debuggable flag, which is read once from the
 * framework's Application and then cached.
 */
package net.vallara.common.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.framework.AppFramework;

public class AppLogger {
    /**
     * Becomes true once checkDebuggable has read the manifest flag into debuggable, so later
     * checks skip the lookup.
     */
    private static boolean initialized = false;
    private static boolean debuggable = false;
    private static AppLogger.LogState state
            = AppLogger.LogState.NOT_SET;

    /**
     * Every public log method funnels through here, so the enable check runs on each call.
     */
    private static void printLog(int level, String tag, String msg) {
        if (isEnabled()) {
            Log.println(level, tag, msg);
        }

    }

    public static void debug(String msg) {
        printLog(Log.DEBUG, "DefaultTag", msg);
    }

    public static void debug(String tag, String msg) {
        printLog(Log.DEBUG, tag, msg);
    }

    public static boolean isEnabled() {
        // NOT_SET defers to the debuggable flag, while ENABLED or DISABLED would decide directly.
        return state == LogState.NOT_SET ? checkDebuggable() : state == LogState.ENABLED;
    }

    public static void info(String msg) {
        printLog(Log.INFO, "DefaultTag", msg);
    }

    public static void info(String tag, String msg) {
        printLog(Log.INFO, tag, msg);
    }

    public static boolean checkDebuggable() {
        if (initialized) {
            return debuggable;
        } else {
            // FLAG_DEBUGGABLE is one bit of ApplicationInfo.flags, so it is masked out.
            // AppFramework.getApplication() must already return an Application when the first log
            // call arrives.
            debuggable = (AppFramework.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            initialized = true;
            return debuggable;
        }
    }

    public static void warn(String msg) {
        printLog(Log.WARN, "DefaultTag", msg);
    }

    public static void warn(String tag, String msg) {
        printLog(Log.WARN, tag, msg);
    }

    public static void error(String msg) {
        printLog(Log.ERROR, "DefaultTag", msg);
    }

    public static void error(String tag, String msg) {
        printLog(Log.ERROR, tag, msg);
    }

    private enum LogState {
        NOT_SET,
        ENABLED,
        DISABLED
    }
}
