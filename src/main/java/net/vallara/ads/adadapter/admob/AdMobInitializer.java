/*
 * Starts the Google Mobile Ads SDK and then runs a caller's callback. initialize checks the shared
 * sdkInitialized flag and does the work on the handler the caller passes in. There it takes the
 * first non-empty app id from the native, banner, interstitial and rewarded-video config entries,
 * starts the SDK, sends a finish broadcast and applies the muted setting. The callback is posted
 * back to a Handler created on the calling thread. When isHuaweiDevice is true and consent is not
 * granted, the SDK is skipped, and both initialize and isInitialized treat it as ready.
 */
package net.vallara.ads.adadapter.admob;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.broadcast.PermissionNames;
import net.vallara.ads.common.concurrent.AdLog;

public class AdMobInitializer {

    /**
     * Set only after a successful SDK start or when no app id is configured. It is volatile
     * because the calling thread reads it and the handler's thread writes it.
     */
    private static volatile boolean sdkInitialized = false;

    /**
     * True when the brand matches, or when the manufacturer matches and the brand is not Google.
     * It is evaluated once, when the class loads.
     */
    public static final boolean isHuaweiDevice = ("Huawei".equalsIgnoreCase(Build.BRAND) || (!"Google".equalsIgnoreCase(Build.BRAND) && "Huawei".equalsIgnoreCase(Build.MANUFACTURER)));

    /**
     * Read when the SDK starts: true mutes the app and sets volume 0, false sets volume 1. Nothing
     * in this class writes it.
     */
    private static volatile boolean muted = false;

    public static synchronized void initialize(final Application application, final Runnable runnable, Handler handler) {
        // The fast path runs the callback synchronously on the caller's thread. On a matching
        // device without consent, the SDK is never started.
        if ((sdkInitialized || (!AcbAdsManager.getInstance().isConsentGranted() && AdMobInitializer.isHuaweiDevice))) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            // new Handler() binds to the calling thread's Looper, so the callback returns to the
            // thread that called initialize. That thread must have a Looper.
            final Handler callbackHandler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler thread because an earlier queued post may have
                    // finished initialization after the outer check.
                    if (sdkInitialized) {
                        if (runnable != null) {
                            callbackHandler.post(runnable);
                        }
                    } else {
                        try {
                            // Lookup order is native, banner, interstitial, then rewarded video,
                            // and the first non-empty appid wins.
                            String appid = AdsConfig.getString("", new String[]{"adAdapter", "admobnative", "appid"});
                            if (TextUtils.isEmpty(appid)) {
                                appid = AdsConfig.getString("", new String[]{"adAdapter", "admobbanner", "appid"});
                            }
                            if (TextUtils.isEmpty(appid)) {
                                appid = AdsConfig.getString("", new String[]{"adAdapter", "admobinterstitial", "appid"});
                            }
                            if (TextUtils.isEmpty(appid)) {
                                appid = AdsConfig.getString("", new String[]{"adAdapter", "admobrewardedvideo", "appid"});
                            }
                            if (!TextUtils.isEmpty(appid)) {
                                AdLog.debugWithTag("GoogleAdCommon", "MobileAds initialize");
                                long start = System.currentTimeMillis();
                                // Synchronous SDK start on the handler thread. The elapsed time is
                                // logged below.
                                MobileAds.initialize(application.getApplicationContext(), appid);
                                long end = System.currentTimeMillis();
                                AdLog.debugWithTag("GoogleAdCommon", "initialize use time:" + (end - start));

                                Intent initializedIntent = new Intent();
                                initializedIntent.setAction("net.vallara.ads.adadapter.ADMOB_INITIALIZESDK_FINISH");
                                // Only receivers holding the permission name from PermissionNames
                                // get the broadcast.
                                application.sendBroadcast(initializedIntent, PermissionNames.getPermissionName(application.getApplicationContext()));
                                sdkInitialized = true;
                                MobileAds.setAppMuted(muted);
                                MobileAds.setAppVolume(muted ? 0.0f : 1.0f);
                            } else {
                                // With no app id configured, the flag is still set, so later calls
                                // go straight to the callback.
                                sdkInitialized = true;
                            }
                            if (runnable != null) {
                                callbackHandler.post(runnable);
                            }
                        } catch (Throwable e) {
                            if (runnable != null) {
                                callbackHandler.post(runnable);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors the fast-path condition in initialize.
     */
    public static synchronized boolean isInitialized() {
        return (!AcbAdsManager.getInstance().isConsentGranted() && isHuaweiDevice) || sdkInitialized;
    }
}
