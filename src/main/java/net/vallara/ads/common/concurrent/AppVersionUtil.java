/*
 * Records the app's versionCode at launch in per-process SharedPreferences and reports whether it
 * rose since the last recorded launch. It also reads the package's versionName.
 * recordLaunchVersion must run before hasVersionUpgrade, because the latter only compares the two
 * static fields it fills. Until then both fields are 0 and no upgrade is reported.
 */
package net.vallara.ads.common.concurrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 找到该应用的 versionCode 和 versionName
 */

public class AppVersionUtil {

    /**
     * Filled only by recordLaunchVersion; lastVersionCode holds the stored value read before any
     * update.
     */
    private static int currentVersionCode, lastVersionCode;

    public static void recordLaunchVersion(Context context) {
        // The process name prefixes the preferences file, so each process keeps its own launch
        // record.
        String SP_NAME = ProcessNameUtils.getProcessName(context) + "_ge_launch_info";
        String key = "acb.ge.app.last_version_code";
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 on first launch, so any valid versionCode then counts as an upgrade.
        lastVersionCode = sharedPreferences.getInt(key, 0);
        currentVersionCode = getVersionCode(context);
        // Stores only a higher code, so after a downgrade the higher value stays. Example: stored
        // 5, current 7 gives an upgrade and stores 7.
        if(currentVersionCode > lastVersionCode) {
            sharedPreferences.edit().putInt(key, currentVersionCode).apply();
        }
    }

    public static boolean hasVersionUpgrade() {
        return currentVersionCode > lastVersionCode;
    }

    public static int getVersionCode(Context context) {
        // Stays -1 when the context is null or the package lookup fails.
        int versionCode = -1;
        if (null != context) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    public static String getVersionName() {
        return readVersionName(AppContext.getContext());
    }

    public static String readVersionName(Context context){
        if(context==null)
            return null;
        /** Read by package manager. */
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // An empty versionName is treated like a missing one and yields null.
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
