/*
 * Singleton that drives the SDK's single rewarded-video instance for every AdMob reward adapter.
 * Initialization is delegated to AdMobInitializer, and success or failure is reported through the
 * caller's handler. performLoad runs on workHandler. It installs this manager's listener and sends
 * either an AdRequest or a PublisherAdRequest, depending on the placement's vendor name. Every SDK
 * event is reported under the one key "googleRewardAd". Show acts only when the instance has
 * loaded, release destroys the shared instance, and cancel does nothing.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.AcbAdsManager;
import net.vallara.ads.adadapter.admob.AdMobInitializer;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbRewardManager;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;

class AcbAdmobRewardManager extends AcbRewardManager {
    /**
     * Key used for every notification this class sends, whatever key the caller passed in.
     */
    protected static String placementKey = "googleRewardAd";

    /**
     * Translates SDK events into base-class notifications. Leaving the application counts as a
     * click, and the started and completed events are ignored.
     */
    private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
        @Override
        public void onRewarded(RewardItem rewardItem) {
            AdLog.debugWithTag("AcbAdmobRewardManager", "on Ad reward");
            notifyRewarded(placementKey);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            AdLog.debugWithTag("AcbAdmobRewardManager", "on Ad Display");
            notifyAdDisplayed(placementKey);
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            AdLog.debugWithTag("AcbAdmobRewardManager", "On Ad Closed");
            notifyAdClosed(placementKey);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            AdLog.debugWithTag("AcbAdmobRewardManager", "on Ad clicked");
            notifyAdClicked(placementKey);
        }

        @Override
        public void onRewardedVideoCompleted() {

        }

        @Override
        public void onRewardedVideoAdLoaded() {
            notifyAdLoaded(placementKey);
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            notifyAdLoadFailed(placementKey, AcbAdErrors.fromVendorCode("Admob Rewarded Video", errorCode));
        }
    };
    private static AcbAdmobRewardManager instance;

    private AcbAdmobRewardManager() {
    }

    /**
     * Created lazily on first call. The class lock ensures that only one thread runs the
     * constructor.
     */
    static AcbAdmobRewardManager getInstance() {
        if (instance == null) {
            synchronized (AcbAdmobRewardManager.class) {
                if (instance == null) {
                    instance = new AcbAdmobRewardManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected void doInitialize(Application application, final Handler handler, final Runnable callback) {
        AdMobInitializer.initialize(application, new Runnable() {
            @Override
            public void run() {
                // The initializer's callback runs whether or not setup worked, so isInitialized
                // decides which notification is sent.
                if (AdMobInitializer.isInitialized()) {
                    AcbAdmobRewardManager.this.notifyInitSuccess(handler, callback);
                } else {
                    AcbAdmobRewardManager.this.notifyInitFailure(handler, callback);
                }
            }
        }, handler);
    }

    @Override
    protected void performShow(String placementKey, AcbRewardManager.RewardAdCallback reward) {
        // If nothing is loaded, show does nothing and sends no notification.
        if (MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).isLoaded()) {
            MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).show();
        }
    }

    @Override
    protected void performLoad(final String placementKey, final AcbRewardManager.AdapterCallback adapter) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is set again on each load because the SDK instance is shared and
                // may have been given another listener.
                MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).setRewardedVideoAdListener(rewardListener);
                // The adapter must be an AdmobRewardedVideoAdapter. Any other AdapterCallback
                // causes a ClassCastException here.
                AcbAdPlacement placement = ((AdmobRewardedVideoAdapter) adapter).getPlacement();
                // A vendor name equal to "admobrewardedvideo", ignoring case, takes the AdRequest
                // path. Any other name takes the PublisherAdRequest path, which skips the Huawei
                // consent check.
                if (placement.getVendorName().equalsIgnoreCase("admobrewardedvideo")) {
                    // A Huawei device without GDPR consent fails the load here, and no request is
                    // sent.
                    if (!AcbAdsManager.getInstance().isGdprConsentGranted() && AdMobInitializer.isHuaweiDevice) {
                        AcbAdmobRewardManager.this.notifyAdLoadFailed(AcbAdmobRewardManager.placementKey,
                                AcbAdErrors.fromVendorMessage(placement.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad "));
                    } else {
                        AdRequest.Builder builder = new AdRequest.Builder();
                        if (!TextUtils.isEmpty(placement.getContentUrl())) {
                            builder.setContentUrl(placement.getContentUrl());
                        }
                        // In debug builds a second placement id is used as a test device. For
                        // example, ids {unitId, deviceId} load unitId and register deviceId as a
                        // test device.
                        if (AdLog.isDebugBuild() && placement.getPlacementIds().length > 1) {
                            builder.addTestDevice(placement.getPlacementIds()[1]);
                        }
                        Bundle extras = new Bundle();
                        // Without GDPR consent only non-personalized ads are requested
                        if (!AcbAdsManager.getInstance().isGdprConsentGranted()) {
                            extras.putString("npa", "1");
                        }
                        if (!AcbAdsManager.getInstance().getMaxAdContentRating().equals("unknow")) {
                            extras.putString("max_ad_content_rating", AcbAdsManager.getInstance().getMaxAdContentRating());
                        }
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        AdRequest adRequest = builder.build();
                        // The first placement id is the ad unit. performLoad does not check that
                        // the array is non-empty; AdmobRewardedVideoAdapter.onLoad does that
                        // before requesting.
                        MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).loadAd(placement.getPlacementIds()[0], adRequest);
                    }
                } else {
                    // This path builds the same npa and content-rating extras as the AdRequest
                    // path, but with the publisher request builder.
                    PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                    if (!TextUtils.isEmpty(placement.getContentUrl())) {
                        builder.setContentUrl(placement.getContentUrl());
                    }
                    Bundle extras = new Bundle();
                    if (!AcbAdsManager.getInstance().isGdprConsentGranted()) {
                        extras.putString("npa", "1");
                    }
                    if (!AcbAdsManager.getInstance().getMaxAdContentRating().equals("unknow")) {
                        extras.putString("max_ad_content_rating", AcbAdsManager.getInstance().getMaxAdContentRating());
                    }
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    if (AdLog.isDebugBuild() && placement.getPlacementIds().length > 1) {
                        builder.addTestDevice(placement.getPlacementIds()[1]);
                    }
                    MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).loadAd(placement.getPlacementIds()[0], builder.build());
                }
            }
        });
    }

    @Override
    protected void performRelease(String placementKey, AcbRewardManager.RewardAdCallback reward) {
        // Destroys the single shared instance, whichever ad is being released.
        MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).destroy(AppContext.getContext());
    }

    @Override
    protected void performCancel(String placementKey, AcbRewardManager.AdapterCallback adapter) {
    }
}
