package net.vallara.ads.common.concurrent;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class ProcessNameUtils {

    /** The name of the process this runs in, or the package name when the system doesn't tell. */
    public static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
