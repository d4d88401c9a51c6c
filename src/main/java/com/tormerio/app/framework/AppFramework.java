/*
 * Base application class that the app subclasses to name its config asset. onCreate stores the
 * instance in a static field so the static getters can hand out the application context. It then
 * loads that asset into ConfigManager through EncryptedJsonReader and initializes LaunchManager
 * and analytics. The static getters return null, and getDefaultId fails, until onCreate has run.
 */
package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.tormerio.commons.config.ConfigManager;

import net.vallara.common.analytics.startup.AnalyticsInitializer;
import net.vallara.common.utils.AppLogger;
import net.vallara.common.utils.EncryptedJsonReader;
import net.vallara.common.utils.LaunchManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AppFramework extends Application {

    /**
     * Set in onCreate; getContext, getAppContext and getApplication all return this same object.
     */
    private static Application application;
    private static final List<CustomerUserIdListener> customerUserIdListeners = new ArrayList<>();

    public interface Callback {
        void onResult(String result);
    }

    public interface CustomerUserIdListener {
        void onCustomerUserIdChanged(String customerUserId);
    }

    /**
     * Asset file name of the app config, opened from assets and parsed as encrypted JSON.
     */
    protected abstract String getConfigName();

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // try-with-resources closes the stream. On an IO error the failure is only logged, and
        // ConfigManager keeps whatever map it already held.
        try (InputStream in = getAssets().open(getConfigName())) {
            ConfigManager.load(EncryptedJsonReader.parse(in));
        } catch (IOException e) {
            AppLogger.error("AppFramework", "config " + getConfigName() + ": " + e);
        }
        // Runs after the config step whether or not the load succeeded.
        LaunchManager.initialize(this);
        AnalyticsInitializer.initialize(this);
    }

    public static Context getContext() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }

    public static LaunchManager.LaunchInfo getCurrentLaunchInfo() {
        return LaunchManager.getCurrentLaunchInfo();
    }

    public static LaunchManager.LaunchInfo getLastLaunchInfo() {
        return LaunchManager.getLastLaunchInfo();
    }

    public static String getDefaultId() {
        // Reads ANDROID_ID through the application's content resolver, so this must not be called
        // before onCreate.
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isDebugging() {
        return AppLogger.checkDebuggable();
    }

    public static void addCustomerUserIdListener(CustomerUserIdListener listener) {
        customerUserIdListeners.add(listener);
    }
}
