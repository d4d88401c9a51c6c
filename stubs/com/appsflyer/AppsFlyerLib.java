// Stand-in for the AppsFlyer SDK 4.8 (com.appsflyer), which no registry serves: keeps its settings and the device's AppsFlyer id, sends nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean waitForCustomerUserId;
    private String uninstallSenderId;
    private AppsFlyerConversionListener conversionListener;
    private String devKey;
    private String customerUserId;
    private String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void enableUninstallTracking(String senderId) {
        uninstallSenderId = senderId;
    }

    // The installation's id: made once ("<time>-<random>") and kept in the SDK's own preferences.
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = preferences.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
            preferences.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }

    /**
     * Kept but never called, unlike the AppsFlyer SDK, which passes the install's conversion data
     * to it.
     */
    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    /**
     * Only stores the key; the AppsFlyer SDK starts tracking at this call and sends install and
     * launch data.
     */
    public void startTracking(Application application, String key) {
        devKey = key;
    }

    public void setCustomerIdAndTrack(String id, Context context) {
        customerUserId = id;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }
}
