/*
 * Loads Inneractive interstitials for an ad placement. Static initSDK and initializeSDK check that
 * the SDK classes are present and start the SDK once per process with the configured app id. Each
 * load() creates a fresh ad spot on the main thread, with a fullscreen unit controller and a
 * request listener. On success the spot is wrapped in an InneractiveInterstitialAd, and ownership
 * passes to that ad. destroy() tears down any spot that has not been handed off. All access to the
 * adSpot field is posted to the main-thread handler, so loads, results and destroys run in the
 * order they were posted.
 */
package net.vallara.ads.adadapter.InneractiveInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;

import java.util.ArrayList;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;

public class InneractiveInterstitialAdapter extends AcbInterstitialAdapter {
    /**
     * Process-wide flag shared by every adapter instance. It is set only after initialization
     * succeeds, or after the SDK reports it was already initialized.
     */
    private static boolean sdkInitialized = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private InneractiveAdSpot adSpot;

    public InneractiveInterstitialAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }

    /**
     * Touching the SDK classes throws a linkage Error when the library is absent, and that Error
     * makes this method return false. Otherwise it returns true only on ICE_CREAM_SANDWICH or
     * newer.
     */
    public static boolean initSDK(Context context) {
        boolean isSupported = false;
        try {
            InneractiveAdManager.class.getSimpleName();
            InneractiveAdSpotManager.class.getSimpleName();
        } catch (Error e) {
            return isSupported;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AdLog.infoWithTag("InneractiveInterstitialAdapter", "create ad, Inneractive, SDK_INT < ICE_CREAM_SANDWICH, return false");
        } else {
            isSupported = true;
        }
        return isSupported;
    }

    /**
     * When already initialized, onSuccess runs synchronously on the caller's thread. When initSDK
     * fails, onSuccess is never run.
     */
    public static void initializeSDK(final Application application, final Runnable onSuccess) {
        if (sdkInitialized) {
            if (onSuccess != null) {
                onSuccess.run();
            }
        } else {
            if (initSDK(application)) {
                // This handler binds to the calling thread's looper, so the caller must run on a
                // thread that has one.
                final Handler handler = new Handler();
                // Consent is pushed to the SDK before initialize is called.
                updateGdprConsentGranted(AcbAdsManager.getInstance().isGdprConsentGranted());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (InneractiveAdManager.wasInitialized()) {
                            sdkInitialized = true;
                        } else if (!sdkInitialized) {
                            // With an empty app id, sdkInitialized stays false. onSuccess is still
                            // posted, and the next call will try again.
                            String appId = AdsConfig.getString("", "adAdapter", "inneractiveinterstitial", "appid");
                            if (TextUtils.isEmpty(appId)) {
                                AdLog.warn("AppId is empty, initSDK failed.");
                                if (onSuccess != null) {
                                    handler.post(onSuccess);
                                }
                                return;
                            }
                            InneractiveAdManager.initialize(application.getApplicationContext(), appId);
                            // Verbose SDK logging for debug builds
                            if (AdLog.isDebugBuild()) {
                                InneractiveAdManager.setLogLevel(Log.VERBOSE);
                            }
                            AdLog.debugWithTag(InneractiveInterstitialAdapter.class.getName(), "InneractiveInterstitialAdapter initialize");
                            sdkInitialized = true;
                        }
                        // onSuccess is posted rather than called directly, so it runs after this
                        // runnable finishes.
                        if (onSuccess != null) {
                            handler.post(onSuccess);
                        }

                    }
                });
            }
        }
    }

    public static void updateGdprConsentGranted(boolean consentGranted) {
        InneractiveAdManager.setGdprConsent(consentGranted);
    }

    private InneractiveAdSpot.RequestListener requestListener = new InneractiveAdSpot.RequestListener() {
        @Override
        public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
            // Moves to the main thread. If destroy() has already cleared adSpot, no ad is built
            // and nothing is reported.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AdLog.isDebugBuild()) {
                        AdLog.infoWithTag("InneractiveInterstitialAdapter", "onAdLoaded()");
                    }
                    InneractiveInterstitialAd ad = null;
                    if (adSpot != null) {
                        ad = new InneractiveInterstitialAd(context, placement, adSpot);
                        ArrayList<AcbAd> adList = new ArrayList<AcbAd>();
                        adList.add(ad);
                        // Detaches the listener and drops the field, so that a later destroy()
                        // does not destroy the spot now owned by the ad.
                        adSpot.setRequestListener(null);
                        adSpot = null;
                        notifyLoaded(adList);
                    }

                }
            });
        }

        @Override
        public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
            // Failures are reported on the SDK's callback thread, with no hop to the main thread.
            InneractiveInterstitialAdapter.this.notifyFailed(AcbAdErrors.create("Inneractive Interstitial", inneractiveErrorCode.toString()));
        }
    };

    @Override
    public void configure() {
        placement.setLoadSettings(3600, 20, 5);
    }

    @Override
    public void load() {
        // Only the first placement id is used. An empty id list is reported as error 15.
        if (placement.getPlacementIds().length <= 0) {
            AdLog.error("Inneractive Interstitial Adapter onLoad() must have plamentId");
            notifyFailed(AcbAdErrors.create(15));
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each load creates a new spot and overwrites the field.
                adSpot = InneractiveAdSpotManager.get().createSpot();
                InneractiveFullscreenUnitController unitController = new InneractiveFullscreenUnitController();
                adSpot.addUnitController(unitController);
                adSpot.setRequestListener(requestListener);

                InneractiveAdRequest request = new InneractiveAdRequest(placement.getPlacementIds()[0]);
                try {
                    adSpot.requestAd(request);
                } catch (Exception | Error e) {
                    // Catches both Exception and Error from requestAd and reports them as error 9
                    // with the stack trace.
                    InneractiveInterstitialAdapter.this.notifyFailed(AcbAdErrors.create(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }

            }
        });
    }

    @Override
    public void destroy() {
        // Posted so that the teardown runs after any load or success runnables already queued on
        // the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adSpot != null) {
                    adSpot.setRequestListener(null);
                    adSpot.destroy();
                    adSpot = null;
                }
            }
        });
        super.destroy();
    }
}
