/*
 * Loads an interstitial in two stages: a DTB bid request for the slot in unit id 0, then, on
 * success, a MoPub or Google Publisher mediation ad for unit id 1 that carries the bid's keywords
 * or targeting. startLoad checks the unit ids and the mediateVendor setting, then posts loadDtbAd
 * to mainHandler, and onSuccess picks the mediator from the placement's mediateVendor attribute.
 * The static initializeSDK registers the app key once on sdkHandler, sets a flag shared by every
 * instance, and posts the completion back to the caller's thread; isAdReady reports that flag. A
 * loaded mediation object is handed to GmsInterstitialAd or MopubInterstitialAd and the adapter
 * clears its own field.
 */
package net.vallara.ads.adadapter.AmazonInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdLoader;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.MapValues;

public class AmazonInterstitialAdapter extends AcbInterstitialAdapter {
    /**
     * mopubInterstitial and gmsInterstitial hold an ad only while it loads; both are set to null
     * once it loads, leaving the wrapping ad object as the only holder.
     */
    private MoPubInterstitial mopubInterstitial;
    private PublisherInterstitialAd gmsInterstitial;
    private DTBAdLoader dtbAdLoader;

    /**
     * Set in startLoad when the settings hold a non-empty mediateVendor; the DTB request starts
     * only while this is true.
     */
    private boolean hasMediateVendor;

    private static final String[] requiredClassNames = new String[]{
            "com.mopub.mobileads.MoPubInterstitial",
            "com.mopub.volley.RequestQueue",
            "com.amazon.device.ads.DTBAdLoader",
            "com.amazon.device.ads.AdRegistration"
    };

    private static boolean loggingEnabled = false;

    public AmazonInterstitialAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }


    private void loadDfpAd(DTBAdResponse dtbAdResponse) {
        // Create a Google interstitial whose request carries the DTB response's targeting
        gmsInterstitial = new PublisherInterstitialAd(context);
        // Index 1 is the mediation unit id; startLoad only reaches this path when there are at
        // least two ids.
        gmsInterstitial.setAdUnitId(adPlacement.getUnitIds()[1]);
        PublisherAdRequest adRequest = DTBAdUtil.INSTANCE.createPublisherAdRequestBuilder(dtbAdResponse).build();
        gmsInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Both Google callbacks are re-posted to mainHandler, so onLoadFailed and
                // onAdsLoaded run on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFailed(AcbAdErrors.fromVendorCode(adPlacement.getPlacementName(), errorCode));
                    }
                });
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<AcbInterstitialAd> interstitialAds;
                        // If the field was already cleared when this runnable runs, the load is
                        // reported as failed instead of wrapping null.
                        if (null != gmsInterstitial) {
                            interstitialAds = new ArrayList<>();
                            interstitialAds.add(new GmsInterstitialAd(adPlacement, gmsInterstitial));
                            // The load listener is detached and the field dropped, so the adapter
                            // keeps no hold on the ad; GmsInterstitialAd sets its own listener in
                            // show.
                            gmsInterstitial.setAdListener(null);
                            gmsInterstitial = null;
                            onAdsLoaded(interstitialAds);
                        } else {
                            onLoadFailed(AcbAdErrors.fromCodeAndMessage(0, "publisherInterstitialAd is null"));
                        }
                    }
                });
            }
        });
        gmsInterstitial.loadAd(adRequest);
    }

    /**
     * Unlike loadDfpAd, this listener calls onLoadFailed and onAdsLoaded directly, without posting
     * to mainHandler.
     */
    private void loadMopubAd(DTBAdResponse dtbAdResponse) {
        mopubInterstitial = new MoPubInterstitial(context, adPlacement.getUnitIds()[1]);
        mopubInterstitial.setKeywords(dtbAdResponse.getMoPubKeywords());
        mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                if (AdLog.isDebugBuild()) {
                    AdLog.infoWithTag("AmazonInterstitialAdapter", "onInterstitialLoaded(), ad = " + interstitial);
                }
                if (interstitial == null) {
                    AdLog.infoWithTag("AmazonInterstitialAdapter", "onInterstitialLoaded(), Load Success, But The ad is Null, Return!");
                    // A success callback with a null ad is turned into a failure with code 20.
                    onLoadFailed(AcbAdErrors.fromCode(20));
                } else {
                    AdLog.infoWithTag("AmazonInterstitialAdapter", "onInterstitialLoaded(), Load Success, MoPub!");
                    // Clearing the field keeps releaseAd from destroying an ad that
                    // MopubInterstitialAd now owns.
                    mopubInterstitial = null;
                    MopubInterstitialAd mopubInterstitialAd = new MopubInterstitialAd(adPlacement, interstitial);
                    List<AcbInterstitialAd> interstitialAds = new ArrayList<AcbInterstitialAd>();
                    interstitialAds.add(mopubInterstitialAd);
                    onAdsLoaded(interstitialAds);
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                // A null error code is logged and reported as "Unknown error".
                String error = errorCode != null ? errorCode.toString() : "Unknown error";
                AdLog.infoWithTag("AmazonInterstitialAdapter", "onInterstitialFailed(), Load failed, MoPub! " + error);
                onLoadFailed(AcbAdErrors.fromVendorMessage("Amazon mopub Interstitial", "MopubSdk Load Fail : " + error));
            }

            // Shown, clicked and dismissed are left empty here because MopubInterstitialAd
            // replaces this listener before showing.
            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {

            }
        });
        mopubInterstitial.load();
    }

    /**
     * Returns true unless the device runs an API level below Jelly Bean (16), in which case the
     * error is logged.
     */
    public static boolean initSDK(Context context) {
        boolean success = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! Amazonmopub Interstitial support version is " + Build.VERSION_CODES.JELLY_BEAN);
            success = false;
        }
        return success;
    }

    /**
     * Static, so one successful init serves every adapter instance; it becomes true only after
     * AdRegistration runs with a non-empty app key.
     */
    private static boolean sdkInitialized = false;

    public static void initializeSDK(final Application application, final Runnable completeAction) {
        // Fast path: once initialized, completeAction runs at once on the calling thread.
        if (sdkInitialized) {
            if (null != completeAction) {
                completeAction.run();
            }
            return;
        }

        if (initSDK(application)) {
            // Created on the calling thread, so completeAction is posted back there; that thread
            // needs a Looper.
            final Handler callbackHandler = new Handler();
            sdkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because several calls can queue runnables before the first one
                    // runs. Example: two early calls both post; the first sets the flag, and the
                    // second skips registration and only posts its completion.
                    if (!sdkInitialized) {
                        try {
                            // Reads adAdapter/amazoninterstitial/appkey from the config, with ""
                            // as the default; an empty key leaves the SDK uninitialized.
                            String appKey = AdsConfig.getString("", new String[]{"adAdapter", "amazoninterstitial", "appkey"});
                            if (TextUtils.isEmpty(appKey)) {
                                AdLog.warn("AppKey is empty, initSDK failed.");
                            } else {
                                AdRegistration.getInstance(appKey, application);
                                AdRegistration.useGeoLocation(true);
                                // Test mode and SDK logging are turned on only in debug builds.
                                if (AdLog.isDebugBuild()) {
                                    AdRegistration.enableTesting(true);
                                    AdRegistration.enableLogging(true);
                                }
                                sdkInitialized = true;
                            }
                        } catch (Exception e) {
                            String error = "Failed to Create Ad, Amazon SDK init failed: " + e.getMessage();
                            AdLog.error(error);
                        }
                    }
                    // The completion is posted even when the key was empty or registration threw,
                    // so it does not imply success; sdkInitialized holds the outcome.
                    if (null != completeAction) {
                        callbackHandler.post(completeAction);
                    }
                }
            });
        } else {
            // On an unsupported API level the completion runs synchronously, without touching
            // sdkHandler.
            if (null != completeAction) {
                completeAction.run();
            }
        }
    }

    private void loadDtbAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loader is built inside the main-thread runnable, the same thread that
                // releaseAd uses to stop it.
                dtbAdLoader = new DTBAdRequest();
                // Unit id 0 is passed as the DTB interstitial slot.
                dtbAdLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(adPlacement.getUnitIds()[0]));
                dtbAdLoader.loadAd(new DTBAdCallback() {

                    @Override
                    public void onFailure(AdError adError) {
                        String error = adError != null ? adError.getMessage() : "Unknown error";
                        AdLog.infoWithTag("AmazonInterstitialAdapter", "onFailure(), Load failed, DTBAd! " + error);
                        onLoadFailed(AcbAdErrors.fromVendorMessage("Amazon Interstitial", error));
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        // The vendor must be exactly "MOPUB" or "DFP" (case-sensitive); any other
                        // or missing value fails with code 17, the same code startLoad uses.
                        if ("MOPUB".equals(adPlacement.getAttributes().get("mediateVendor"))) {
                            loadMopubAd(dtbAdResponse);
                        } else if ("DFP".equals(adPlacement.getAttributes().get("mediateVendor"))) {
                            loadDfpAd(dtbAdResponse);
                        } else {
                            onLoadFailed(AcbAdErrors.fromCode(17));
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports only the static SDK init flag, not whether this instance has loaded an ad.
     */
    @Override
    protected boolean isAdReady() {
        return sdkInitialized;
    }

    @Override
    public void configureTimeout() {
        adPlacement.setLoadParams(3500, 4, 1);
    }

    @Override
    public void startLoad() {
        // Needs at least two unit ids, [0] for the DTB slot and [1] for the mediation unit; for
        // example, a single id fails with code 15 before any request.
        if (adPlacement.getUnitIds().length <= 1) {
            AdLog.error("AmazonInterstitial Adapter onLoad() must have SlotId and Mediation UnitId");
            onLoadFailed(AcbAdErrors.fromCode(15));
        } else {
            // Reads the mediateVendor key from the settings map, with "" as the default, so a
            // missing key counts as empty.
            if (!TextUtils.isEmpty(MapValues.getString(adPlacement.getSettings(), "", new String[]{"mediateVendor"}))) {
                hasMediateVendor = true;
            }

            if (hasMediateVendor) {
                loadDtbAd();
            } else {
                onLoadFailed(AcbAdErrors.fromCode(17));
            }
            // This log runs whether the load started or failed just above.
            if (AdLog.isDebugBuild()) {
                AdLog.infoWithTag("AmazonInterstitialAdapter", "Start to load DTB info");
            }
        }
    }

    @Override
    public void releaseAd() {
        super.releaseAd();
        // Cleanup is posted to mainHandler, so it runs after any load runnable that loadDtbAd has
        // already posted there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dtbAdLoader != null) {
                    dtbAdLoader.stop();
                    dtbAdLoader = null;
                }
                if (mopubInterstitial != null) {
                    mopubInterstitial.destroy();
                    mopubInterstitial = null;
                }
            }
        });
    }
}
