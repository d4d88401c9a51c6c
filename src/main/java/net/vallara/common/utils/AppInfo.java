/*
 * Reads the app's own version code and version name from the package manager, plus the device OS
 * release string. The no-argument forms take the context from AppFramework and delegate to the
 * forms that take a context.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tormerio.app.framework.AppFramework;

public class AppInfo {

    public static int getVersionCode() {
        return getVersionCode(AppFramework.getContext());
    }

    /**
     * Returns -1 when the context is null or the package lookup throws NameNotFoundException.
     * Otherwise it returns the integer version code of the context's own package.
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    public static String getVersionName() {
        return getVersionName(AppFramework.getContext());
    }

    /**
     * Returns null for a null context, a failed lookup, or a missing or empty version name, so one
     * null check covers every failure.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return null;
        }
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                versionName = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Comes straight from Build.VERSION.RELEASE and needs no context.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
