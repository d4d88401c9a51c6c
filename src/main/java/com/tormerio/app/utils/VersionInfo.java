/*
 * Reports version and build facts. It parses dotted version names into integer codes, compares the
 * current launch with the last one, and reads this package's own version code and name from the
 * PackageManager. The code and name are cached in static fields after the first successful lookup,
 * so later calls skip the PackageManager.
 */
package com.tormerio.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.inner.InnerSettings;
import com.tormerio.commons.settings.Logger;

public class VersionInfo {
    /**
     * Packs the first three dot-separated parts as major*1,000,000 + minor*1,000 + patch, so
     * "2.15.7" gives 2,015,007. A part longer than three characters is cut to its first three, so
     * "1.2345.0" is read as 1.234.0, giving 1,234,000. An empty name or fewer than three parts
     * gives 0, and parts after the third are ignored. A non-numeric part makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static int parseVersionCode(String versionName) {
        int versionCode = 0;
        if (!TextUtils.isEmpty(versionName)) {
            String[] values = versionName.split("[.]");
            if (values.length >= 3) {
                for (int i = 0; i < 3; ++i) {
                    if (values[i].length() > 3) {
                        Logger.warn("Each number of version must < 1000 : current:" + versionName);
                        values[i] = values[i].substring(0, 3);
                    }
                }
                versionCode += Integer.valueOf(values[0]).intValue() * 1000 * 1000;
                versionCode += Integer.valueOf(values[1]).intValue() * 1000;
                versionCode += Integer.valueOf(values[2]).intValue();
            }
        }
        return versionCode;
    }

    /**
     * The code cache uses -1 to mean not yet read. The name cache uses null or empty to mean not
     * yet read.
     */
    private static int cachedVersionCode = -1;
    private static String cachedVersionName = null;

    public static boolean isInternalBuild() {
        return InnerSettings.isInternalBuild();
    }

    public static boolean isPrimaryChannel() {
        return AppFramework.getCurrentLaunchInfo().launchId == 1;
    }

    public static boolean isExperimental() {
        return InnerSettings.isExperimental();
    }

    public static boolean isUpdateAvailable() {
        int currentVersionCode = AppFramework.getCurrentLaunchInfo().appVersionCode;
        int latestVersionCode = AppFramework.getLastLaunchInfo().appVersionCode;
        // If either launch has no stored code (-1), both sides fall back to parsing their version
        // names, so the two values are compared on the same scale.
        if (currentVersionCode == -1 || latestVersionCode == -1) {
            currentVersionCode = parseVersionCode(AppFramework.getCurrentLaunchInfo().appVersion);
            latestVersionCode = parseVersionCode(AppFramework.getLastLaunchInfo().appVersion);
        }
        return currentVersionCode > latestVersionCode;
    }

    public static int getVersionCode() {
        // Zero is a valid cached code, and only the -1 sentinel triggers a lookup. With no context
        // or a failed lookup, -1 is returned and the next call tries again.
        if (cachedVersionCode >= 0) {
            return cachedVersionCode;
        }

        if (AppFramework.getContext() != null) {
            PackageManager pm = AppFramework.getContext().getPackageManager();
            try {
                PackageInfo pInfo = pm.getPackageInfo(AppFramework.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
                cachedVersionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cachedVersionCode;
    }

    public static String getVersionName() {
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }

        if (AppFramework.getContext() != null) {
            PackageManager pm = AppFramework.getContext().getPackageManager();
            try {
                PackageInfo pInfo = pm.getPackageInfo(AppFramework.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
                cachedVersionName = pInfo.versionName;
                // An empty name stays in the cache but null is returned. Because the cache check
                // uses isEmpty, the next call looks the name up again.
                if (cachedVersionName == null || cachedVersionName.length() <= 0) {
                    return null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cachedVersionName;
    }

    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }
}
