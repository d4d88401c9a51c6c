/*
 * Ad container view that records what last took the user away from it, then logs that cause when
 * its window is hidden. A single static receiver turns the system close-dialogs broadcast into
 * home or recent-apps events on a shared EventBus. Each view subscribes while its window is
 * visible and stores the latest event name, and its own touches mark a view touch. When the window
 * goes GONE, the recorded cause (or screen-off) is logged; if nothing was recorded, the hide is
 * logged as an auto-click and the state is reset.
 */
package net.vallara.ads.expressad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.common.broadcast.EventBus;
import net.vallara.ads.common.broadcast.EventListener;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.Payload;

class ExpressAdView extends RelativeLayout {
    /**
     * Shared by every instance and registered once, in the static block, against the application
     * context.
     */
    private static SystemDialogReceiver homeKeyReceiver = new SystemDialogReceiver();
    private static final String TAG = ExpressAdView.class.getSimpleName();
    private static EventBus notificationCenter = new EventBus();
    private String adSource;
    /**
     * Empty means no cause has been recorded since the last hide. The switch in
     * onWindowVisibilityChanged treats any value outside its cases, including empty, as an
     * auto-click.
     */
    private String lastTouchKey = "";
    private String placementId;
    /**
     * Guards subscribe and unsubscribe, so repeated VISIBLE callbacks subscribe only once.
     */
    private boolean registered;
    private EventListener touchKeyListener = new EventListener() {
        @Override
        public void onEvent(String eventName, Payload payload) {
            // The event name itself becomes the recorded cause, for example
            // NOTIFICATION_TOUCH_KEY_HOME.
            if (!TextUtils.isEmpty(eventName)) {
                ExpressAdView.this.lastTouchKey = eventName;
                AdLog.debugWithTag(TAG, "Touch Key: " + ExpressAdView.this.lastTouchKey);
            }
        }
    };

    public static class SystemDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts without a reason extra are ignored, and reasons other than homekey
                // and recentapps post nothing.
                if (reason == null) {
                    return;
                }
                if ("homekey".equals(reason)) {
                    ExpressAdView.notificationCenter.postToMain("NOTIFICATION_TOUCH_KEY_HOME");
                } else if ("recentapps".equals(reason)) {
                    ExpressAdView.notificationCenter.postToMain("NOTIFICATION_TOUCH_KEY_RECENT");
                }
            }
        }
    }

    public ExpressAdView(Context context, AttributeSet attrs, int defStyle, AcbAdPlacement adPlacement) {
        super(context, attrs, defStyle);
        if (adPlacement != null) {
            this.placementId = adPlacement.getPlacementId();
            this.adSource = adPlacement.getSourceConfig().getSourceName();
        }
    }

    public ExpressAdView(Context context, AttributeSet attrs, AcbAdPlacement adPlacement) {
        this(context, attrs, 0, adPlacement);
    }

    public ExpressAdView(Context context, AcbAdPlacement adPlacement) {
        this(context, null, adPlacement);
    }

    static {
        // Runs once when the class loads. A failed registration is swallowed, which leaves home
        // and recent-apps causes unrecorded while the rest of the view keeps working.
        IntentFilter homeKeyFilter = new IntentFilter();
        homeKeyFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        try {
            AppContext.getContext().registerReceiver(homeKeyReceiver, homeKeyFilter);
        } catch (Throwable e) {
        }
    }

    private void registerListeners() {
        if (!this.registered) {
            notificationCenter.subscribe("NOTIFICATION_TOUCH_KEY_HOME", this.touchKeyListener);
            notificationCenter.subscribe("NOTIFICATION_TOUCH_KEY_RECENT", this.touchKeyListener);
            notificationCenter.subscribe("NOTIFICATION_ACTIVITY_LEAVE_BY_APP", this.touchKeyListener);
            this.registered = true;
        }
    }

    private void unregisterListeners() {
        if (this.registered) {
            notificationCenter.unsubscribe(this.touchKeyListener);
            this.registered = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is recorded. Because this method sees events before any child does, a
        // touch anywhere inside the view marks the view as the cause, even if a child consumes it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.lastTouchKey = "NOTIFICATION_TOUCH_KEY_VIEW";
            AdLog.debugWithTag(TAG, "Touch Key: " + this.lastTouchKey);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            // A hide while the window still holds focus only unsubscribes, unless the last cause
            // was leave-by-app. It returns early, so the recorded cause is kept for the next hide.
            if (hasWindowFocus() && !"NOTIFICATION_ACTIVITY_LEAVE_BY_APP".equals(this.lastTouchKey)) {
                unregisterListeners();
                return;
            }
            AdLog.debugWithTag(TAG, "onWindowVisibilityGoneAndNoFocus");
            PowerManager pm = (PowerManager) getContext().getSystemService("power");
            boolean isScreenOn = false;
            try {
                isScreenOn = pm.isScreenOn();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Screen-off overrides whatever cause was recorded. If the power service call throws,
            // isScreenOn stays false and the screen counts as off.
            if (!isScreenOn) {
                this.lastTouchKey = "NOTIFICATION_TOUCH_KEY_SCREEN_OFF";
            }
            switch (this.lastTouchKey) {
                case "NOTIFICATION_ACTIVITY_LEAVE_BY_APP":
                case "NOTIFICATION_TOUCH_KEY_HOME":
                case "NOTIFICATION_TOUCH_KEY_RECENT":
                case "NOTIFICATION_TOUCH_KEY_SCREEN_OFF":
                case "NOTIFICATION_TOUCH_KEY_VIEW":
                    StringBuilder sb = new StringBuilder();
                    sb.append("Touch Key: ");
                    sb.append(this.lastTouchKey);
                    sb.append(" _ ");
                    sb.append(this.adSource);
                    sb.append(" _ ");
                    sb.append(this.placementId);
                    AdLog.debugWithTag(TAG, sb.toString());
                    break;
                // Reached only with an empty or unrecognised key, meaning no touch, key or leave
                // event was seen before the window hid.
                default:
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("AcbExpressAd_AutoClick");
                    sb2.append(": ");
                    sb2.append(this.adSource);
                    sb2.append("_");
                    sb2.append(this.placementId);
                    AdLog.debugWithTag(TAG, sb2.toString());
                    break;
            }
            // Clearing the cause before unsubscribing makes each later hide start from an empty
            // record.
            this.lastTouchKey = "";
            unregisterListeners();
        } else if (visibility == View.VISIBLE) {
            // Subscriptions exist only while the window is visible.
            registerListeners();
        }
    }
}
