/*
 * Tracks whether an express ad container is really on screen and calls back when that answer
 * changes. Checks are triggered by pre-draw passes, resume and pause of the host activity,
 * user-present or close-dialogs broadcasts, and RefreshNotifier refreshes. isViewVisible runs an
 * ordered series of tests that ends with the activity's resumed flag. checkVisibility reports only
 * changes, then opens a 500 ms window in which further scheduled checks collapse into one pending
 * check. register starts tracking and can be repeated; unregister stops it.
 */
package net.vallara.ads.expressad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

import net.vallara.ads.base.RefreshNotifier;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.common.scheduling.Scheduler;

public class ExpressVisibilityChecker implements RefreshNotifier.Listener {
    /**
     * Called on every change of visibleState, including the first check after construction or
     * after unregister.
     */
    private VisibilityCallback callback;
    private AcbExpressAdView container;
    /**
     * Host activity found by findActivity. While it is null, every check reports not visible.
     */
    private Activity activity;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == ExpressVisibilityChecker.this.activity) {
                ExpressVisibilityChecker.this.checkVisibility();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == ExpressVisibilityChecker.this.activity) {
                // the activity counts as resumed until its pause has finished: check after it
                ExpressVisibilityChecker.this.scheduleVisibilityCheck();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
    /**
     * Non-null while the 500 ms quiet period after a check is running. Scheduled checks that
     * arrive then only set visibilityPending.
     */
    private Scheduler delayedTask;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            ExpressVisibilityChecker.this.scheduleVisibilityCheck();
            return true;
        }
    };
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExpressVisibilityChecker.this.checkVisibility();
        }
    };
    /**
     * Set when a check was requested during the quiet period. The timer then runs one catch-up
     * check and clears the flag.
     */
    private boolean visibilityPending;
    /**
     * -1 means unknown, 0 not visible and 1 visible. While it is -1, the next check reports
     * whatever it finds.
     */
    private int visibleState = -1;

    interface VisibilityCallback {
        void onVisibilityChanged();
    }

    /**
     * Unwraps the view's context through ContextWrapper base contexts until an Activity appears;
     * for example, a ContextThemeWrapper around an activity resolves to that activity. If the
     * chain ends without one, the search repeats from each parent View up the hierarchy. Null
     * means no ancestor yields an activity.
     */
    private static Activity findActivity(View view) {
        Activity ac = null;
        Context context = view.getContext();
        while (true) {
            if (!(context instanceof ContextWrapper)) {
                break;
            } else if (context instanceof Activity) {
                ac = (Activity) context;
                break;
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        if (ac != null || view.getParent() == null || !(view.getParent() instanceof View)) {
            return ac;
        }
        return findActivity((View) view.getParent());
    }

    /**
     * Returns false at the first failing test, in this order: no activity, no root view, view not
     * VISIBLE, screen off, not attached, a hidden ancestor, no visible rectangle. Only when all of
     * them pass does the activity's resumed flag decide, and if that field cannot be found or read
     * the result stays false. Each exit logs its reason with the elapsed milliseconds.
     */
    private static boolean isViewVisible(View view, Activity activity) {
        boolean result = false;
        long timeStart = System.currentTimeMillis();
        String tag = "ExpressVisibleCheck";
        if (activity == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("checkVisible() Visible = false, reason = mActivity, time = ");
            sb.append(System.currentTimeMillis() - timeStart);
            AdLog.debugWithTag(tag, sb.toString());
            return result;
        } else if (view.getRootView() == null) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("checkVisible() Visible = false, reason = getRootView, time = ");
            sb2.append(System.currentTimeMillis() - timeStart);
            AdLog.debugWithTag(tag, sb2.toString());
            return result;
        } else if (view.getVisibility() != View.VISIBLE) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("checkVisible() Visible = false, reason = getVisibility, time = ");
            sb3.append(System.currentTimeMillis() - timeStart);
            AdLog.debugWithTag(tag, sb3.toString());
            return result;
        } else {
            boolean isScreenOn = false;
            try {
                // Any failure reading the power service leaves isScreenOn false, so the view
                // counts as not visible.
                PowerManager pm = (PowerManager) activity.getSystemService("power");
                isScreenOn = pm.isScreenOn();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isScreenOn) {
                StringBuilder sb4 = new StringBuilder();
                sb4.append("checkVisible() Visible = false, reason = isScreenOn, time = ");
                sb4.append(System.currentTimeMillis() - timeStart);
                AdLog.debugWithTag(tag, sb4.toString());
                return result;
            }
            // The view counts as attached when its hidden mAttachInfo field is set.
            Field[] viewFields = View.class.getDeclaredFields();
            boolean isAttachedToWindow = false;
            for (int i = 0; i < viewFields.length; i++) {
                // Fields are matched with endsWith, and the loop does not stop at the first match,
                // so any matching field with a non-null value marks the view attached.
                if (viewFields[i].getName().endsWith("mAttachInfo")) {
                    viewFields[i].setAccessible(true);
                    try {
                        if (viewFields[i].get(view) != null) {
                            isAttachedToWindow = true;
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!isAttachedToWindow) {
                StringBuilder sb5 = new StringBuilder();
                sb5.append("checkVisible() Visible = false, reason = isAttachedToWindow, time = ");
                sb5.append(System.currentTimeMillis() - timeStart);
                AdLog.debugWithTag(tag, sb5.toString());
                return result;
            }
            View vp = view;
            // Walks every ancestor that is itself a View. The first one that is not VISIBLE makes
            // the check false, because a hidden parent hides its children even when their own
            // visibility is VISIBLE.
            while (vp.getParent() != null && (vp.getParent() instanceof View)) {
                vp = (View) vp.getParent();
                if (vp.getVisibility() != View.VISIBLE) {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("checkVisible() Visible = false, reason = ");
                    sb6.append(vp);
                    sb6.append("not visible, time = ");
                    sb6.append(System.currentTimeMillis() - timeStart);
                    AdLog.debugWithTag(tag, sb6.toString());
                    return result;
                }
            }
            // False when no part of the view lies in its window's visible area, for example when
            // it is scrolled fully off-screen or clipped away by a parent.
            if (!view.getGlobalVisibleRect(new Rect())) {
                StringBuilder sb7 = new StringBuilder();
                sb7.append("checkVisible() Visible = false, reason = getGlobalVisibleRect, time = ");
                sb7.append(System.currentTimeMillis() - timeStart);
                AdLog.debugWithTag(tag, sb7.toString());
                return result;
            }
            // The activity's hidden mResumed field decides the final result.
            Field[] activityFields = Activity.class.getDeclaredFields();
            for (int i = 0; i < activityFields.length; i++) {
                if (activityFields[i].getName().endsWith("mResumed")) {
                    activityFields[i].setAccessible(true);
                    try {
                        // Returns on the first readable match. An IllegalAccessException moves on
                        // to any later matching field.
                        result = ((Boolean) activityFields[i].get(activity)).booleanValue();
                        StringBuilder sb8 = new StringBuilder();
                        sb8.append("checkVisible() Visible = ");
                        sb8.append(result);
                        sb8.append(", reason = mResumed, time = ");
                        sb8.append(System.currentTimeMillis() - timeStart);
                        AdLog.debugWithTag(tag, sb8.toString());
                        return result;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            StringBuilder sb9 = new StringBuilder();
            sb9.append("checkVisible() Visible = false time = ");
            sb9.append(System.currentTimeMillis() - timeStart);
            AdLog.debugWithTag(tag, sb9.toString());
            return result;
        }
    }

    private void scheduleVisibilityCheck() {
        // new Handler() binds to the calling thread's looper. The callers here are the pre-draw
        // and activity-pause callbacks, which run on the main thread. Posting defers the check
        // until the current draw or pause has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Outside the quiet period the check runs at once. Inside it, requests collapse
                // into one pending flag, so many pre-draw passes cost at most one extra check per
                // 500 ms.
                if (ExpressVisibilityChecker.this.delayedTask == null) {
                    ExpressVisibilityChecker.this.checkVisibility();
                } else {
                    ExpressVisibilityChecker.this.visibilityPending = true;
                }
            }
        });
    }

    private void checkVisibility() {
        int i = 1;
        boolean visible = isViewVisible(this.container, this.activity);
        // Only a change is reported. With visibleState 1 and visible false, the stored state reads
        // as true, which differs, so the state becomes 0 and the callback runs. With visibleState
        // 1 and visible true, nothing is reported.
        if (this.visibleState == -1 || visible != (this.visibleState == 1)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Visible Change! Visible = ");
            sb.append(visible);
            AdLog.debugWithTag("ExpressVisibleChange", sb.toString());
            if (!visible) {
                i = 0;
            }
            this.visibleState = i;
            this.callback.onVisibilityChanged();
        }
        // Each check cancels any earlier timer and restarts the quiet period, so the 500 ms are
        // measured from the most recent check.
        if (this.delayedTask != null) {
            this.delayedTask.cancel();
        }
        this.delayedTask = new Scheduler();
        this.delayedTask.postDelayed(new Runnable() {
            @Override
            public void run() {
                ExpressVisibilityChecker.this.delayedTask = null;
                // The catch-up check starts a fresh 500 ms period of its own, and the pending flag
                // is cleared only after it returns.
                if (ExpressVisibilityChecker.this.visibilityPending) {
                    ExpressVisibilityChecker.this.checkVisibility();
                    ExpressVisibilityChecker.this.visibilityPending = false;
                }
            }
        }, 500);
    }

    ExpressVisibilityChecker(AcbExpressAdView container, VisibilityCallback callback) {
        this.container = container;
        // The activity is resolved once here. refresh or updateActivity re-resolve it after the
        // view moves, and clearActivity drops it.
        this.activity = findActivity(container);
        this.callback = callback;
    }

    void refresh() {
        updateActivity();
    }

    @Override
    public void onRefresh() {
        // Posted to the main handler, so the check, which reads view state, runs on the main
        // thread whichever thread delivers the refresh.
        ThreadHandlers.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ExpressVisibilityChecker.this.checkVisibility();
            }
        });
    }

    void unregisterPreDraw() {
        this.container.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
    }

    void updateActivity() {
        this.activity = findActivity(this.container);
    }

    /**
     * Reflects only the last reported state, so it is false both when the view is hidden and
     * before the first check.
     */
    boolean isVisible() {
        return this.visibleState == 1;
    }

    void register() {
        // The listener and receiver are removed before being added, so a repeated register does
        // not duplicate them. Unregistering a receiver that was never registered throws
        // IllegalArgumentException, which is caught here.
        this.container.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
        try {
            this.container.getContext().unregisterReceiver(this.userPresentReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        this.container.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
        RefreshNotifier.getInstance().addListener(this);
        IntentFilter userPresentFilter = new IntentFilter();
        userPresentFilter.addAction("android.intent.action.USER_PRESENT");
        // Both user unlock and close-dialogs broadcasts trigger an immediate check through
        // userPresentReceiver.
        userPresentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        try {
            this.container.getContext().registerReceiver(this.userPresentReceiver, userPresentFilter);
        } catch (Throwable e2) {
        }
        ((Application) this.container.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        ((Application) this.container.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    void unregister() {
        // Resetting to -1 makes the first check after the next register report its result even if
        // it has not changed.
        this.visibleState = -1;
        // Cancelling the timer also drops any pending catch-up check.
        if (this.delayedTask != null) {
            this.delayedTask.cancel();
            this.delayedTask = null;
        }
        RefreshNotifier.getInstance().removeListener(this);
        this.container.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
        ((Application) this.container.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        try {
            this.container.getContext().unregisterReceiver(this.userPresentReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the activity gone, checks report not visible until updateActivity resolves it again.
     */
    void clearActivity() {
        if (this.activity != null) {
            this.activity = null;
        }
    }
}
