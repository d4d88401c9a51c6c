// Stand-in for Fyber Marketplace's (Inneractive) InneractiveAdManager, which no registry serves: keeps the app id and settings it is given.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveAdManager {
    private static String appId;
    private static int logLevel;
    private static boolean gdprConsent;

    public static boolean wasInitialized() {
        return appId != null;
    }

    public static void initialize(Context context, String appId) {
        InneractiveAdManager.appId = appId;
    }

    public static void setLogLevel(int logLevel) {
        InneractiveAdManager.logLevel = logLevel;
    }

    public static void setGdprConsent(boolean gdprConsent) {
        InneractiveAdManager.gdprConsent = gdprConsent;
    }
}
