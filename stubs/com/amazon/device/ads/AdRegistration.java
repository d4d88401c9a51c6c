// Stand-in for Amazon Publisher Services' (DTB) AdRegistration, which no registry serves: keeps the app key and settings it is given.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private static boolean geoLocationEnabled;
    private static boolean testMode;
    private static boolean loggingEnabled;

    private final String appKey;
    private final Context context;

    private AdRegistration(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey, context.getApplicationContext());
        }
        return instance;
    }

    public static void useGeoLocation(boolean enabled) {
        geoLocationEnabled = enabled;
    }

    public static void enableTesting(boolean enabled) {
        testMode = enabled;
    }

    public static void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }
}
