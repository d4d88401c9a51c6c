/*
 * Static helpers that ask the PackageManager of the app context whether a package is installed.
 */
package com.tormerio.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormerio.app.framework.AppFramework;

public class PackageChecker {
    public static boolean isPlayStoreInstalled() {
        PackageManager pm = AppFramework.getContext().getPackageManager();
        boolean installed = false;

        try {
            // A missing package throws NameNotFoundException, which yields false. A package that
            // is found counts as installed only when its loaded label is not the literal "Market".
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            installed = (label != null && !label.equals("Market"));
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    public static boolean isPackageInstalled(String packagename) {
        // Any exception, not only a missing package, is reported as not installed.
        try {
            PackageInfo packageInfo = AppFramework.getContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            if (packageInfo == null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
