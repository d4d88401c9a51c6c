/*
 * Holds the process-wide Context used by the other helpers, set once by init with the Application
 * or directly by setContext. init also records the launch version. On API 14 and above it forwards
 * activity start and stop callbacks to SessionTracker, passing along whether the stopping activity
 * is finishing. Repeated init calls return early, so the lifecycle callbacks are registered at
 * most once.
 */
package net.vallara.ads.common.concurrent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import net.vallara.ads.common.session.SessionTracker;

public class AppContext {
    /**
     * Null until init or setContext runs; callers such as AdLog and SessionEvents dereference it
     * directly, so one of those two must run first.
     */
    private static Context appContext;
    private static boolean initialized = false;

    public static void init(Application application) {
        if (initialized) {
            return;
        }

        initialized = true;
        appContext = application;
        AppVersionUtil.recordLaunchVersion(application);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    SessionTracker.onActivityStarted(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    SessionTracker.onActivityStopped(activity, activity.isFinishing());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
    }

    /**
     * Replaces the context without the init side effects and leaves initialized unchanged, so a
     * later init still runs in full.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Returns null when the stored context is not an Application, because the ClassCastException
     * is swallowed; it is also null before any context is set.
     */
    public static Application getApplication() {
        Application _app = null;
        try {
            _app = (Application) appContext;
        } catch (Throwable e) {
        }
        return _app;
    }
}
