/*
 * Tracks app launches in private SharedPreferences as JSON records holding a launch counter, the
 * app version code and name, and the OS version. loadLaunchInfo migrates the first- and
 * last-launch entries once from an older preferences file and repairs a missing entry from the
 * other. It then builds the record for this launch and stores it as the new last launch with an
 * incremented counter. The first and last records read at load time remain available through the
 * getters, while the stored last-launch value already holds the current one. initialize runs
 * loading once; initializeWithChannel only records the channel and the Application.
 */
package net.vallara.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchManager {
    private static LaunchManager.LaunchInfo currentLaunchInfo;
    private static LaunchManager.LaunchInfo firstLaunchInfo;
    private static LaunchManager.LaunchInfo lastLaunchInfo;
    /**
     * Set only by initialize; calling loadLaunchInfo directly neither checks nor sets it.
     */
    private static boolean initialized = false;
    private static String channel = "";
    private static Application application;

    public static Application getApplication() {
        return application;
    }

    public static void initialize(Application application) {
        if(!initialized) {
            initialized = true;
            LaunchManager.application = application;
            // currentLaunchInfo is already non-null if loadLaunchInfo ran directly, which keeps
            // the counter from advancing twice in one process.
            if(currentLaunchInfo == null) {
                loadLaunchInfo(application);
            }

        }
    }

    public static void initializeWithChannel(Application application, String channel) {
        setChannel(channel);
        LaunchManager.application = application;
    }

    public static void setChannel(String channel) {
        LaunchManager.channel = channel;
    }

    public static String getChannel() {
        return channel;
    }

    public static void loadLaunchInfo(Application application) {
        LaunchManager.application = application;
        SharedPreferences sharedPreferences = application.getSharedPreferences(application.getPackageName() + "_" + "launch_info", Context.MODE_PRIVATE);
        // The presence of this file marks the one-time migration from the legacy preferences as
        // done.
        File flagFile = new File(application.getFilesDir() + "launchinfoupdateflag");
        if(!flagFile.exists()) {
            SharedPreferences legacyPreferences = application.getSharedPreferences(application.getPackageName() + "_" + "preferences", Context.MODE_PRIVATE);
            // Both legacy values are copied unconditionally. A missing legacy value writes null,
            // which SharedPreferences treats as removing the key.
            sharedPreferences.edit().putString("hs.app.application.first_launch_info", legacyPreferences.getString("hs.app.application.first_launch_info", null)).commit();
            sharedPreferences.edit().putString("hs.app.application.last_launch_info", legacyPreferences.getString("hs.app.application.last_launch_info", null)).commit();

            try {
                // A creation failure is ignored, so the migration runs again on the next load.
                flagFile.createNewFile();
            } catch (Exception e) {
                ;
            }
        }

        firstLaunchInfo = LaunchInfo.parse(sharedPreferences.getString("hs.app.application.first_launch_info", null));
        lastLaunchInfo = LaunchInfo.parse(sharedPreferences.getString("hs.app.application.last_launch_info", null));
        // When only one record survives, it fills the other slot, so the branches below see either
        // both records or neither.
        if(firstLaunchInfo == null && lastLaunchInfo != null) {
            firstLaunchInfo = lastLaunchInfo;
            sharedPreferences.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();
        } else if(firstLaunchInfo != null && lastLaunchInfo == null) {
            lastLaunchInfo = firstLaunchInfo;
            sharedPreferences.edit().putString("hs.app.application.last_launch_info", lastLaunchInfo.toString()).apply();
        }

        currentLaunchInfo = new LaunchManager.LaunchInfo();
        currentLaunchInfo.appVersionCode = AppInfo.getVersionCode(application);
        currentLaunchInfo.appVersion = AppInfo.getVersionName(application);
        currentLaunchInfo.osVersion = AppInfo.getOsVersion();
        // Fresh install, or both records unreadable: this launch gets ID 1 and becomes first, last
        // and current.
        if(firstLaunchInfo == null && lastLaunchInfo == null) {
            currentLaunchInfo.launchId = 1;
            sharedPreferences.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();
            firstLaunchInfo = currentLaunchInfo;
            sharedPreferences.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();
            lastLaunchInfo = currentLaunchInfo;
        } else if(firstLaunchInfo != null && lastLaunchInfo != null) {
            // For example, a stored last launchId of 7 gives this launch 8, while the in-memory
            // lastLaunchInfo keeps the previous launch's record.
            currentLaunchInfo.launchId = lastLaunchInfo.launchId + 1;
            sharedPreferences.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();
        }

    }

    public static LaunchManager.LaunchInfo getCurrentLaunchInfo() {
        return currentLaunchInfo;
    }

    public static LaunchManager.LaunchInfo getLastLaunchInfo() {
        return lastLaunchInfo;
    }

    public static LaunchManager.LaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }

    public static class LaunchInfo {
        private static String launchIdKey = "launchId";
        private static String appVersionCodeKey = "appVersionCode";
        private static String appVersionKey = "appVersion";
        private static String osVersionKey = "osVersion";
        public int launchId;
        public int appVersionCode;
        public String appVersion;
        public String osVersion;

        /**
         * Returns null for empty input or any JSON error. launchId, appVersion and osVersion are
         * required, while a missing appVersionCode becomes -1.
         */
        static LaunchManager.LaunchInfo parse(String string) {
            LaunchManager.LaunchInfo launchInfo = null;
            if(!TextUtils.isEmpty(string)) {
                try {
                    JSONObject json = new JSONObject(string);
                    launchInfo = new LaunchManager.LaunchInfo();
                    launchInfo.launchId = json.getInt(launchIdKey);
                    launchInfo.appVersionCode = json.optInt(appVersionCodeKey, -1);
                    launchInfo.appVersion = json.getString(appVersionKey);
                    launchInfo.osVersion = json.getString(osVersionKey);
                } catch (JSONException ex) {
                    launchInfo = null;
                }
            }

            return launchInfo;
        }

        @Override
        public String toString() {
            // JSONObject.put with a null appVersion or osVersion omits that key, so such a record
            // later parses as null. A JSONException leaves the empty string, which parse treats as
            // absent.
            String string = "";

            try {
                JSONObject json = new JSONObject();
                json.put(launchIdKey, this.launchId);
                json.put(appVersionCodeKey, this.appVersionCode);
                json.put(appVersionKey, this.appVersion);
                json.put(osVersionKey, this.osVersion);
                string = json.toString();
            } catch (JSONException ex) {
                ;
            }

            return string;
        }
    }
}
