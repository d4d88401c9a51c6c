/*
 * Shows one express ad at a time for a single placement and replaces it with a new one on a
 * refresh timer (flag bit 1), when the view becomes visible (flag bit 2), or when the placement's
 * ad pool gets a higher-paying ad (preemption). switchIfNeeded checks shouldSwitch and calls
 * startSwitch, which loads one ad into pendingAd if needed. switchNow then wraps that ad's view in
 * a new root, plays a transition from the old view, destroys the previous ad and restarts the
 * timers through finishSwitch. pendingAd, shownAd, adLoader, switching and the pending reason and
 * source are shared by all these paths. The owner must call destroy, after which shouldSwitch
 * refuses every switch.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.ContainerView.NativeAdLayout;
import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.base.analytics.AdEventUtils;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.base.analytics.TridentLogEventManager;
import net.vallara.ads.common.analytics.Analytics;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.common.scheduling.Scheduler;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.expressad.nativead.ExpressNativeAd;
import net.vallara.ads.expressad.transition.TransitionStyle;
import net.vallara.ads.expressad.theme.NativeAdThemeManager;
import net.vallara.canary.Canary;
import net.vallara.goldeneye.config.ConfigChangeListener;

/**
 *
 * 用于展示Express广告，创建成功后，需要对他设置监听和调用
 *
 * 比如 adView.setExpressAdViewListener(this);
 *
 * adView.setAutoSwitchAd(1);
 *
 *
 * 另外在onDestroy中调用Express广告的destroy方法
 *
 * <p>
 */

public class AcbExpressAdView extends RelativeLayout implements PlacementController.InventoryListener, ExpressVisibilityChecker.VisibilityCallback {
    /**
     * Delay before a preemption attempt. While it is non-null, onInventoryChanged ignores further
     * notifications.
     */
    private Scheduler preemptTimer = null;
    /**
     * Keyed by lowercased vendor name, with "default" as the fallback key; setCustomLayout is the
     * only writer and fills just "default".
     */
    private Map<String, NativeAdLayout> customLayouts = new HashMap<>();
    private final String placement;
    private ExpressAdViewListener listener;
    private View defaultView;
    /**
     * Set to true by the first successful switch; from then on setDefaultView no longer adds the
     * default view.
     */
    private boolean adShown;
    private String customUiAssetsPath;
    /**
     * Ad waiting to be shown. The loader and preemption fill it; switchNow clears it once the ad
     * is shown or dropped.
     */
    private AcbAd pendingAd;
    /**
     * Ad currently on screen together with the root view that wraps it.
     */
    private ShownAd shownAd;
    /**
     * Non-null only while a load runs; it stops a second load from starting and blocks preemption.
     */
    private ExpressAdLoader adLoader;
    private Scheduler refreshTimer;
    private int gravity = Gravity.CENTER;
    /**
     * Highest-priority reason and source asked for since the last switch; startSwitch merges into
     * them and afterSwitch resets them.
     */
    private SwitchReason pendingReason = SwitchReason.None;
    private RefreshSource pendingSource = RefreshSource.None;
    /**
     * True from the start of switchNow until finishSwitch, so a second switchNow in between
     * returns at once.
     */
    private boolean switching = false;
    // bit 1: switch on refresh interval, bit 2: switch on visibility change
    private int autoSwitchFlags = 0;
    private boolean destroyed;
    private ExpressAdConfig adConfig;
    private ExpressVisibilityChecker visibilityHelper;
    private SwitchListener switchListener = null;
    /**
     * Last loader error, passed to SwitchListener.onSwitchFailed when a switch ends without an ad.
     */
    private ErrorInfo loadError;
    /**
     * Reloads the placement config on the main thread, so adConfig and the inventory listener
     * registration are always changed there.
     */
    private ConfigChangeListener configListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged() {
            ThreadHandlers.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadAd(placement);
                }
            });
        }
    };

    /**
     * Priorities compare strictly: InitiativeSwitch(3) outranks AutoSwitch(1), but AutoSwitch does
     * not outrank AutoSwitch.
     */
    private enum SwitchReason {
        None(0), AutoSwitch(1), VisibilityChange(2), InitiativeSwitch(3);

        SwitchReason(int priority) {
            this.priority = priority;
        }

        private int priority;

        boolean hasPriorityOver(SwitchReason another) {
            return priority > another.priority;
        }
    }

    /**
     * When the merged source is App, cancelLoad(false) leaves the running load alone.
     */
    private enum RefreshSource {
        None(0), Auto(1), App(2);

        RefreshSource(int priority) {
            this.priority = priority;
        }

        private int priority;

        boolean hasPriorityOver(RefreshSource another) {
            return priority > another.priority;
        }
    }

    /**
     * Holds the application context rather than the caller's. Config is loaded before the
     * visibility checker exists, and with flags at 0 nothing switches automatically until
     * setAutoSwitchAd is called.
     */
    public AcbExpressAdView(Context context, String placement) {
        super(context.getApplicationContext());
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);



        this.placement = placement;
        loadAd(placement);
        autoSwitchFlags = 0;
        visibilityHelper = new ExpressVisibilityChecker(this, this);

        AdsConfig.addListener(configListener);
        AdLog.debugWithTag("AcbExpressAdView", "new AcbExpressAdView");
    }



    /**
     * Builds adConfig from the "expressAds" map entry for the argument and starts the theme
     * download. It then adds or removes this view as the controller's inventory listener,
     * following the preemption setting. When preemption is off, it also cancels any pending
     * preemption timer.
     */
    private void loadAd(String placement) {
        adConfig = ExpressAdConfig.create("expressad", placement, AdsConfig.getMap(new String[]{"expressAds", placement}));
        notifyPlacementUsed();

        PlacementController controller = ExpressAdManager.getInstance().getPlacement(getContext(), this.placement);
        if (isPreemptionEnabled()) {
            if (controller != null) {
                controller.addListener(this);
            }
        } else {
            if (controller != null) {
                controller.removeListener(this);
            }
            cancelPreemptTimer();
        }
    }

    /**
     * Merges the request into pendingReason and pendingSource, then either loads one ad or reuses
     * a still-valid pendingAd.
     */
    private void startSwitch(RefreshSource source, SwitchReason reason) {
        if (reason.hasPriorityOver(pendingReason)) {
            pendingReason = reason;
        }
        if (source.hasPriorityOver(pendingSource)) {
            pendingSource = source;
        }

        // Reads pendingReason when it runs, not when it is created, so requests merged during a
        // load are honoured. The one-shot switchListener is told "done" if an ad arrived,
        // otherwise "failed", and is then cleared.
        final Runnable afterSwitch = new Runnable() {
            @Override
            public void run() {
                if (switchListener != null) {
                    if (pendingAd != null) {
                        switchListener.onSwitchDone(AcbExpressAdView.this);
                    } else {
                        switchListener.onSwitchFailed(AcbExpressAdView.this, loadError);
                    }
                    switchListener = null;
                }
                AcbExpressAdView.this.switchNow(pendingReason);
                pendingReason = SwitchReason.None;
                pendingSource = RefreshSource.None;
            }
        };

        // An expired pendingAd is destroyed and dropped so a fresh one is loaded.
        if (pendingAd == null || pendingAd.isExpired()) {
            if (pendingAd != null && pendingAd.isExpired()) {
                pendingAd.destroy();
                pendingAd = null;
            }

            // If a load is already running, this request only adds its reason; the running load's
            // afterSwitch handles it.
            if (adLoader == null) {
                adLoader = new ExpressAdLoader(placement);
                AdLog.debugWithTag(this.getClass().getName(), "start load ad");
                // Asks for one ad. onAdsLoaded may deliver batches, which are collected until
                // onAdsFailed ends the load.
                adLoader.loadAds(1, new ExpressAdLoader.AdLoadListener() {
                    private List<AcbAd> loadedAds = new ArrayList<>();

                    @Override
                    public void onAdsLoaded(ExpressAdLoader loader, List<AcbExpressAd> ads) {
                        if (ads != null) {
                            loadedAds.addAll(ads);
                        }
                    }

                    @Override
                    public void onAdsFailed(ExpressAdLoader loader, ErrorInfo errorInfo) {
                        AdLog.debugWithTag(this.getClass().getName(), "load ad finished : " + errorInfo);
                        loadError = errorInfo;
                        adLoader = null;
                        notifyPlacementUsed();
                        if (!loadedAds.isEmpty()) {
                            // Debug-only check: a load starts only while pendingAd is null, so it
                            // must still be null here.
                            if (AdLog.isDebugBuild() && pendingAd != null) {
                                throw new AssertionError("toShowExpressAd should be null");
                            }
                            pendingAd = loadedAds.get(0);
                            logShowingAd();
                        }

                        afterSwitch.run();
                    }
                });
            }
        } else {
            // A Handler made here uses the calling thread's looper, so afterSwitch runs on a later
            // turn of that thread.
            new Handler().post(afterSwitch);
        }
    }

    /**
     * Turns pendingAd into a visible view stacked over the current one. Cleanup of the old ad and
     * the listener call are left to finishShow, which runs when the transition ends.
     */
    private void switchNow(SwitchReason reason) {
        if (switching) {
            return;
        }

        switching = true;
        // Rechecked because visibility or destroyed may have changed since the switch was
        // requested.
        if (pendingAd == null || !shouldSwitch(reason)) {
            finishSwitch();
            return;
        }

        // With compression, images use RGB_565 and are scaled down. Example: density 2.0 and width
        // 1080 give a 160x160 icon and a 1080x568 cover (1080/1.9 = 568.4, truncated).
        if (adConfig != null && adConfig.needsCompression()) {
            if (pendingAd instanceof ExpressNativeAd) {
                ((ExpressNativeAd) pendingAd).setImageBitmapConfig(Bitmap.Config.RGB_565);
                DisplayMetrics dMetrics = getResources().getDisplayMetrics();
                int iconSize = (int) (80 * dMetrics.density);
                int coverWidth = dMetrics.widthPixels;
                int coverHeight = (int) (dMetrics.widthPixels / 1.9);
                ((ExpressNativeAd) pendingAd).setTargetSizes(iconSize, iconSize, coverWidth, coverHeight);
            }
        }

        View nextAdView;
        if (pendingAd instanceof ExpressNativeAd) {
            // The lookup lowercases with Locale.ENGLISH, so a vendor named "AbC" finds the key
            // "abc" on any device locale; a missing key falls back to "default".
            NativeAdLayout layout = customLayouts.get(pendingAd.getVendorConfig().getName().toLowerCase(Locale.ENGLISH));
            if (layout == null) {
                layout = customLayouts.get("default");
            }

            // With no custom layout, the ad builds its themed view from customUiAssetsPath, which
            // may be null.
            if (layout == null) {
                nextAdView = ((ExpressNativeAd) pendingAd).createThemedView(getContext(), customUiAssetsPath);
            } else {
                nextAdView = ((ExpressNativeAd) pendingAd).createCustomView(getContext(), layout);
            }
        } else {
            nextAdView = pendingAd.createView(getContext());
        }

        // An ad that cannot build a view is destroyed and skipped; shownAd stays as it was.
        if (nextAdView == null) {
            pendingAd.destroy();
            pendingAd = null;
            finishSwitch();
            return;
        }

        RelativeLayout root;
        // Each ad gets its own full-size root carrying the current gravity, so the transition can
        // animate whole roots.
        if (ExpressAdManager.getInstance().isActivated()) {
            root = new ExpressAdView(getContext(), pendingAd.getPlacement());
        } else {
            root = new RelativeLayout(getContext());
        }

        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.setGravity(gravity);
        root.addView(nextAdView);
        // Added last, so it draws above the previous root, which stays until the transition
        // finishes.
        addView(root);

        // Captured so finishShow destroys the ad that was on screen before this switch, not
        // whatever shownAd holds later.
        final ShownAd previousAd = shownAd;
        shownAd = new ShownAd(pendingAd, root);
        // Closing tells the listener a switch is coming and marks the ad closed, which makes
        // isExpired true so the next shouldSwitch allows a switch. It reads the shownAd field at
        // close time, not the ad passed in.
        shownAd.ad.setOnCloseListener(new AcbAd.OnCloseListener() {
            @Override
            public void onClose(AcbAd ad) {
                if (listener != null) {
                    listener.onAdSwitching(AcbExpressAdView.this);
                }
                shownAd.markClosed();
                String adTypeVendorName = shownAd.ad.getVendorConfig().getName().toLowerCase(Locale.ENGLISH);
                // Only vendors whose lowercased name ends in "express" or "banner" log this event:
                // once with the placement name as key and once with no params.
                if (!TextUtils.isEmpty(adTypeVendorName) && (adTypeVendorName.endsWith("express") || adTypeVendorName.endsWith("banner"))) {
                    Map<String, java.lang.Object> param = new HashMap<>();
                    param.put(shownAd.ad.getPlacement().getPlacementName(), "");
                    Analytics.logEvent("lib_3", param);
                    Analytics.logEvent("lib_3", (Map<String, java.lang.Object>) null);
                }
            }
        });
        // shownAd now owns this ad.
        pendingAd = null;

        logShowingAd();
        if (AdLog.isDebugBuild()) {
            Toast.makeText(getContext(), "ExpressAd Switching:[" + placement + "]", Toast.LENGTH_SHORT).show();
        }

        // Same vendor-name filter as on close, logging the show event twice in the same way.
        String adTypeVendorName = shownAd.ad.getVendorConfig().getName().toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(adTypeVendorName) && (adTypeVendorName.endsWith("express") || adTypeVendorName.endsWith("banner"))) {
            Map<String, java.lang.Object> param = new HashMap<>();
            param.put(shownAd.ad.getPlacement().getPlacementName(), "");
            Analytics.logEvent("lib_2", param);
            Analytics.logEvent("lib_2", (Map<String, java.lang.Object>) null);
        }


        // Only the first call records a time; expiry and the preemption delay are measured from
        // it.
        shownAd.markShownTime();
        adShown = true;
        // Runs after the transition. Native ads start their bubble animation. Other ads report a
        // show success once, guarded by shownReported, and not at all when disabled. The previous
        // ad is then destroyed and its animation listener dropped before the listener and timers
        // are updated.
        final Runnable finishShow = new Runnable() {
            @Override
            public void run() {
                if (shownAd.ad instanceof ExpressNativeAd) {
                    ((ExpressNativeAd) shownAd.ad).startBubbleAnimation();
                } else if (!shownAd.ad.shownReported && !shownAd.ad.isDisabled()) {
                    AcbAdPlacement adPlacement = shownAd.ad.getPlacement();
                    Map<String, String> param = new HashMap<>();
                    param.put("placement_name", adPlacement.getPlacementName());
                    param.put("vendor", adPlacement.getVendor().getName());
                    param.put("adtype", adPlacement.getAdType());
                    AdEventUtils.putIds(param, adPlacement.getIds());
                    AdEventUtils.logEventRepeatedly("ad_show_success", param, 1);
                    FirebaseEventLogger.logFirebaseEvent("AcbAds_Info_ExpressAdViewShown", "shown_success", adPlacement.getPlacementName() + "$& ExpressAdView shown success");
                    TridentLogEventManager.getInstance().logEvent("ad_show_success", param, shownAd.ad.getLogType());
                    shownAd.ad.shownReported = true;
                }

                if (previousAd != null) {
                    previousAd.ad.destroy();
                    previousAd.view.animate().setListener(null);
                }

                if (listener != null) {
                    listener.onAdShown(AcbExpressAdView.this);
                }
                finishSwitch();
            }
        };

        // A null config passes null to fromValue, which picks the style.
        final TransitionStyle style = TransitionStyle.fromValue(adConfig != null ? adConfig.getAnimationStyle() : null);
        // The transition needs a measured size. Before the first layout it waits for a global
        // layout pass, unregisters itself, and then plays.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            style.play(this, previousAd == null ? defaultView : previousAd.view, shownAd.view, finishShow);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        shownAd.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        shownAd.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    style.play(AcbExpressAdView.this, previousAd == null ? defaultView : previousAd.view, shownAd.view, finishShow);
                }
            });
        }
    }


    /**
     * Without force, a load from the App source keeps running. Cancelling a load asks the manager
     * to preload one ad, if auto-switching is on, so the next request finds stock.
     */
    private void cancelLoad(boolean force) {
        if (!force && pendingSource == RefreshSource.App) {
            return;
        }

        if (adLoader != null) {
            adLoader.cancel();
            adLoader = null;
            preloadNextAd();
        }
    }

    /**
     * True when nothing is shown. Otherwise the price must exceed the current CPM and be at least
     * priceFactor times it. Example: CPM 2.0 with factor 1.5 rejects 2.5 (2.5 < 3.0) and accepts
     * 3.0.
     */
    private boolean canPreempt(float price) {
        if (shownAd == null) {
            return true;
        }

        if (shownAd.ad.getCpm() < price) {
            AcbAdPlacement acbAdPlacement = shownAd.ad.getPlacement();
            if (AdLog.isDebugBuild()) {
                if (!(acbAdPlacement instanceof ExpressVendorConfig)) {
                    throw new AssertionError("this ad's vendorConfig should be instance of AcbExpressVendorConfig");
                }
            }
            if (acbAdPlacement instanceof ExpressVendorConfig) {
                float currentShowEcpm = shownAd.ad.getCpm();
                if (((ExpressVendorConfig) acbAdPlacement).getPriceFactor() * currentShowEcpm <= price) {
                    return true;
                }
            }
        }
        AdLog.debugWithTag(this.getClass().getName(), "Can not preempt show because CPM is not high enough");
        return false;
    }

    /**
     * When a switch is refused, only the preload and the refresh timer restart, so it is tried
     * again after the next interval.
     */
    private void switchIfNeeded(RefreshSource source, SwitchReason reason) {
        if (!shouldSwitch(reason)) {
            AcbExpressAdView.this.resetSwitchTimers();
            return;
        }

        FirebaseEventLogger.logFirebaseEvent("AcbAds_Info_ExpressAdViewRefresh", "refresh", placement + "$&" + reason.toString());
        AdLog.debugWithTag(this.getClass().getName(), "start switchAd");
        startSwitch(source, reason);
    }

    /**
     * With flags at 0, only InitiativeSwitch can pass; otherwise the view must be visible unless
     * the reason is InitiativeSwitch. Then an empty view always switches. A shown ad is replaced
     * if it has expired, or if the config is not fixed-refresh and the reason outranks AutoSwitch.
     * Because && binds tighter than ||, expiry alone passes even when adConfig is null.
     */
    private boolean shouldSwitch(SwitchReason reason) {
        boolean should = false;
        if (destroyed) {
            AdLog.debugWithTag("ExpressShouldSwitchCheck", "Already Destroyed, should NOT.");
        } else if (autoSwitchFlags == 0) {
            if (reason == SwitchReason.InitiativeSwitch) {
                if (shownAd == null) {
                    should = true;
                    AdLog.debugWithTag("ExpressShouldSwitchCheck", "No Ads showing, should SWITCH.");
                } else if (adConfig != null && !adConfig.isFixedRefresh() && reason.hasPriorityOver(SwitchReason.AutoSwitch)
                        || shownAd.isExpired()) {
                    should = true;
                    AdLog.debugWithTag("ExpressShouldSwitchCheck", "ShownLongEnough, should SWITCH.");
                } else {
                    AdLog.debugWithTag("ExpressShouldSwitchCheck", "Not ShownLongEnough, should NOT.");
                }
            } else {
                AdLog.debugWithTag("ExpressShouldSwitchCheck", "Not InitiativeRefreshAd, should NOT.");
            }
        } else {
            if (visibilityHelper.isVisible() || reason == SwitchReason.InitiativeSwitch) {
                if (shownAd == null) {
                    should = true;
                    AdLog.debugWithTag("ExpressShouldSwitchCheck", "No Ads showing, should SWITCH.");
                } else if (adConfig != null && !adConfig.isFixedRefresh() && reason.hasPriorityOver(SwitchReason.AutoSwitch)
                        || shownAd.isExpired()) {
                    should = true;
                    AdLog.debugWithTag("ExpressShouldSwitchCheck", "ShownLongEnough, should SWITCH.");
                } else {
                    AdLog.debugWithTag("ExpressShouldSwitchCheck", "Not ShownLongEnough, should NOT.");
                }
            } else {
                AdLog.debugWithTag("ExpressShouldSwitchCheck", "Not visible, should NOT.");
            }
        }
        return should;
    }

    /**
     * Preloads one ad only when some auto-switch flag is set.
     */
    private void preloadNextAd() {
        if (autoSwitchFlags != 0) {
            ExpressAdManager.preloadAds(1, placement);
        }
    }

    private void cancelPreemptTimer() {
        if (preemptTimer != null) {
            preemptTimer.cancel();
            preemptTimer = null;
        }
    }

    /**
     * Restarts the timer only when refresh is enabled in config and bit 1 is set. The runnable
     * checks bit 1 again, since flags can change during the delay.
     */
    private void startRefreshTimer() {
        if (adConfig != null && adConfig.getRefreshConfig().isEnabled() && (autoSwitchFlags & 1) != 0) {
            stopRefreshTimer();
            refreshTimer = new Scheduler();
            refreshTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((autoSwitchFlags & 1) != 0) {
                        switchIfNeeded(RefreshSource.Auto, SwitchReason.AutoSwitch);
                    }
                }
            }, getRefreshIntervalInMs());
        }
    }

    /**
     * Cancels but keeps the reference; startRefreshTimer replaces it with a new Scheduler.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * The config interval is in seconds: 30 gives 30000 ms, and no config gives 0.
     */
    private int getRefreshIntervalInMs() {
        return adConfig == null ? 0 : adConfig.getRefreshConfig().getInterval() * 1000;
    }

    /**
     * Logs the current and pending ad in debug builds only.
     */
    private void logShowingAd() {
        if (AdLog.isDebugBuild()) {
            if (shownAd != null) {
                AdLog.debugWithTag(getClass().getName(), String.format("Showing ad : (vendor = %s, CPM = %f)", shownAd.ad.getVendorConfig().getName(), shownAd.ad.getCpm()));
            } else {
                AdLog.debugWithTag(getClass().getName(), "Showing ad : ");
            }
            if (pendingAd != null) {
                AdLog.debugWithTag(getClass().getName(), String.format("toShow ad : (vendor = %s, CPM = %f)", pendingAd.getVendorConfig().getName(), pendingAd.getCpm()));
            } else {
                AdLog.debugWithTag(getClass().getName(), "toShow ad : ");
            }
        }
    }

    /**
     * Runs after every refused or finished switch, so auto-switching keeps cycling.
     */
    private void resetSwitchTimers() {
        preloadNextAd();
        startRefreshTimer();
    }

    private void notifyPlacementUsed() {
        NativeAdThemeManager.getInstance().downloadPlacementTheme(placement);
    }

    /**
     * Clears switching before restarting timers, so a timer firing later can start a new switch.
     */
    private void finishSwitch() {
        switching = false;
        resetSwitchTimers();
    }

    /**
     * Uses the pool's first price as a cheap pre-check. With no controller the price is 0, which
     * passes only if nothing is shown or the shown CPM is negative.
     */
    private boolean tryPreempt() {
        PlacementController placementController = ExpressAdManager.getInstance().getPlacement(getContext(), placement);
        float price = 0;
        if (placementController != null) {
            price = placementController.getFirstAdPrice();
        }
        return canPreempt(price);
    }

    /**
     * Preemption counts as on only when the pool config exists and its preemption section is
     * enabled.
     */
    private boolean isPreemptionEnabled() {
        boolean enabled = false;
        if (adConfig != null) {
            ExpressAdConfig.PreemptionAdConfig preemptionAdConfig = (ExpressAdConfig.PreemptionAdConfig) adConfig.getPoolConfig();
            enabled = preemptionAdConfig != null && preemptionAdConfig.getPreemption().isEnabled();
        }
        return enabled;
    }

    /**
     * Removes views and stops every timer and load, forcing even an App-sourced load to cancel. It
     * then destroys the shown and pending ads and detaches all three listener registrations.
     * Setting destroyed last makes any later shouldSwitch return false.
     */
    public void destroy() {
        removeAllViews();

        stopRefreshTimer();
        cancelLoad(true);

        visibilityHelper.unregister();
        visibilityHelper.clearActivity();

        cancelPreemptTimer();

        if (shownAd != null) {
            shownAd.ad.destroy();
            shownAd.view.animate().setListener(null);
        }
        if (pendingAd != null) {
            pendingAd.destroy();
        }

        listener = null;
        AdsConfig.removeListener(configListener);

        PlacementController placementController = ExpressAdManager.getInstance().getPlacement(getContext(), placement);
        if (placementController != null) {
            placementController.removeListener(this);
        }

        // Any throwable from the watch call is swallowed, so destroyed is still set.
        try {
            Canary.refWatcher.watch(this);
        } catch (Throwable e) {
            // ignore
        }

        destroyed = true;


    }

    /**
     * On becoming visible, bit 2 asks for a visibility switch. Bit 1 restarts the timer and
     * switches at once if nothing is shown. On hiding, the timer stops and non-App loads and
     * preemption are cancelled.
     */
    @Override
    public void onVisibilityChanged() {
        //visibility
        if (visibilityHelper.isVisible()) {
            if ((autoSwitchFlags & 2) == 2) {
                switchIfNeeded(RefreshSource.Auto, SwitchReason.VisibilityChange);
            }

            if ((autoSwitchFlags & 1) == 1) {
                startRefreshTimer();
                if (shownAd == null) {
                    switchIfNeeded(RefreshSource.Auto, SwitchReason.AutoSwitch);
                }
            }
        } else {
            stopRefreshTimer();
            cancelLoad(false);
            cancelPreemptTimer();
        }
    }

    @Override
    public void onInventoryChanged() {
        if (adLoader != null) {
            AdLog.debugWithTag(getClass().getName(), "is loading ad，so not showPreemption");
            return;
        }
        if (destroyed) {
            AdLog.debugWithTag(getClass().getName(), "The expressAdView is destroyed, so not showPreemption");
            return;
        }
        if (preemptTimer != null) {
            AdLog.debugWithTag(getClass().getName(), "already delay showPreemption");
            return;
        }
        // Waits out the shown ad's remaining time. Example: a 30 s interval, shown 12 s ago, gives
        // an 18000 ms delay; an expired or absent ad gives 0.
        int delayMS = 0;
        if (shownAd != null && !shownAd.isExpired()) {
            delayMS = shownAd.getRemainingDelayMs();
        }

        AdLog.debugWithTag(getClass().getName(), "delay " + delayMS + "ms to preemptShow");
        preemptTimer = new Scheduler();
        preemptTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPreemptionEnabled()) {
                    AdLog.debugWithTag(getClass().getName(), "ShowPreemptionConfig is not enabled");
                } else {
                    AdLog.debugWithTag(getClass().getName(), "try showPreemption");
                    preemptTimer = null;
                    if (adLoader == null && shouldSwitch(SwitchReason.AutoSwitch)) {
                        if (tryPreempt()) {
                            PlacementController placementController = ExpressAdManager.getInstance().getPlacement(getContext(), placement);
                            List<AcbAd> ads = placementController == null ? null : placementController.fetchAds(1, false, placement);
                            if (ads != null && !ads.isEmpty()) {
                                AcbAd ad = ExpressAdLoader.convertAd(ads.get(0), (ExpressAdConfig) placementController.getPlacementConfig());

                                AdLog.debugWithTag(getClass().getName(), "Fetch Ad from controller and try showPreemption");
                                if (canPreempt(ad.getCpm())) {
                                    AdLog.debugWithTag(getClass().getName(), "Do showPreemption");
                                    // A displaced pending ad goes back to the pool unless it has
                                    // expired, and is destroyed if it has.
                                    if (pendingAd != null) {
                                        if (pendingAd.isExpired()) {
                                            pendingAd.destroy();
                                        } else {
                                            placementController.addAdsAsync(Collections.singletonList(pendingAd));
                                        }
                                    }
                                    pendingAd = ad;
                                    logShowingAd();
                                    // Calls switchNow directly, skipping startSwitch and its
                                    // loader.
                                    switchNow(SwitchReason.AutoSwitch);
                                } else {
                                    AdLog.debugWithTag(getClass().getName(), "Put ad back into pool");
                                    // An ad that is not good enough is returned to the pool for
                                    // later use.
                                    placementController.addAdsAsync(ads);
                                }
                            }
                        }
                    }
                }
            }
        }, delayMS);
    }

    @Override
    protected void onAttachedToWindow() {
        // Rechecks visibility whenever the view is attached.
        super.onAttachedToWindow();
        visibilityHelper.refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the pre-draw hook is dropped on detach; full unregistering happens in
        // setAutoSwitchAd and destroy.
        visibilityHelper.unregisterPreDraw();
    }

    /**
     * Acts only on a change. Example: 2 gives visibility switching with no timer, 3 gives both,
     * and 0 stops visibility tracking.
     */
    public void setAutoSwitchAd(int flags) {
        if (autoSwitchFlags != flags) {
            autoSwitchFlags = flags;
            cancelLoad(false);

            if ((flags & 1) == 0) {
                stopRefreshTimer();
            } else {
                startRefreshTimer();
            }

            if (flags == 0) {
                visibilityHelper.unregister();
            } else {
                visibilityHelper.register();
            }
        }
    }

    public void setCustomLayout(NativeAdLayout layout) {
        // Applies to every vendor that has no layout of its own.
        customLayouts.put("default", layout);
    }

    @Deprecated
    public void setCustomUiAssetsPath(String customUiAssetsPath) {
        // Resolves the path for this device through SizedUrls and preloads that theme.
        this.customUiAssetsPath = new SizedUrls(customUiAssetsPath).getUrl(getContext());
        NativeAdThemeManager.getInstance().preloadAssetsTheme(this.customUiAssetsPath);
    }

    /**
     * Added only before the first ad is shown; it is also the outgoing view of the first
     * transition.
     */
    public void setDefaultView(View view) {
        defaultView = view;
        if (!adShown) {
            defaultView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            addView(defaultView);
        }
    }

    public void setExpressAdViewListener(ExpressAdViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setGravity(int gravity) {
        // Stored so roots created later get the same gravity.
        super.setGravity(gravity);
        this.gravity = gravity;
    }

    /**
     * onAdSwitching fires when the shown ad is closed, and onAdShown fires after each transition.
     */
    public interface ExpressAdViewListener {
        void onAdSwitching(AcbExpressAdView adView);

        void onAdShown(AcbExpressAdView adView);
    }

    /**
     * Held for a single switch and cleared after its first callback.
     */
    public interface SwitchListener {
        void onSwitchDone(AcbExpressAdView adView);

        void onSwitchFailed(AcbExpressAdView adView, ErrorInfo error);
    }

    /**
     * shownAtMs is -1 until markShownTime runs.
     */
    private class ShownAd {
        private ShownAd(AcbAd ad, View view) {
            this.ad = ad;
            this.view = view;
            shownAtMs = -1;
        }

        private void markShownTime() {
            if (shownAtMs == -1) {
                shownAtMs = System.currentTimeMillis();
            }
        }

        private void markClosed() {
            closed = true;
        }

        /**
         * Never expired before being shown. Afterwards it expires when closed or when the vendor
         * interval has passed: a 30 s interval is expired 31000 ms after showing.
         */
        private boolean isExpired() {
            return shownAtMs != -1 && (closed || System.currentTimeMillis() - shownAtMs >= ad.getVendorConfig().getRefreshInterval() * 1000);
        }

        /**
         * The full interval before showing; afterwards the rest of it, which goes negative once
         * overdue.
         */
        private int getRemainingDelayMs() {
            if (shownAtMs == -1) {
                return ad.getVendorConfig().getRefreshInterval() * 1000;
            } else {
                return (int) ((ad.getVendorConfig().getRefreshInterval() * 1000) - (System.currentTimeMillis() - shownAtMs));
            }
        }

        private long shownAtMs;
        private boolean closed = false;
        private AcbAd ad;
        private View view;

    }

}
