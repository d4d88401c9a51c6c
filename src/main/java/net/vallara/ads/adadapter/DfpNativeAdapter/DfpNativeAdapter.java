/*
 * Loads native ads through the Google Mobile Ads AdLoader and hands each loaded ad to the base
 * adapter wrapped in an AdmobNativeAd. The constructor reads the primary view mode and the video
 * mute setting from the placement parameters. loadAd builds the native ad options, registers a
 * loaded callback for each enabled category, then sends a publisher request. A single listener
 * object, adListener, is shared by the loader and every wrapped ad: it reports load failures,
 * forwards clicks to the current ad and forgets that ad once it is released.
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAdsManager;
import net.vallara.ads.adadapter.admob.AdMobInitializer;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbNativeAdapter;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.MapValues;

public class DfpNativeAdapter extends AcbNativeAdapter {

    private String logTag = "AcbLog.DfpNativeAdapter";
    private AdLoader adLoader;
    /**
     * Most recent ad handed out; the listener uses it to report clicks and clears it when that ad
     * is released. A later load replaces it, so clicks are credited to the newest ad.
     */
    private AdmobNativeAd nativeAd;
    private AdmobNativeAd.PrimaryViewType primaryViewType;
    private boolean videoStartMuted;

    public DfpNativeAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);

        // A missing or unknown primaryViewOption falls back to ImageView, and videoStartMuted
        // defaults to true.
        primaryViewType = AdmobNativeAd.PrimaryViewType
                .parse(MapValues.getString(placement.getParams(), null, "primaryViewOption"));
        videoStartMuted = MapValues.getBoolean(placement.getParams(), true, "videoStartMuted");
    }

    /**
     * Reports whether the Google Mobile Ads classes are present: touching AdLoader.class throws an
     * Error such as NoClassDefFoundError when the library is absent, which yields false.
     */
    public static boolean initSDK(Context context) {
        boolean result = false;
        try {
            AdLoader.class.getSimpleName();
            result = true;
        } catch (Error e) {
            // Not relying on Dfp
        }
        return result;
    }

    /**
     * Initialization and its completion callback are delegated to AdMobInitializer, which is given
     * the shared handler.
     */
    public static void initializeSDK(Application application, final Runnable completedCallback) {
        AdMobInitializer.initialize(application, completedCallback, handler);
    }

    @Override
    protected boolean isInitialized() {
        return AdMobInitializer.isInitialized();
    }

    @Override
    public void configureCache() {
        placement.setCacheConfig(3600, 100, 5);
    }

    @Override
    public void loadAd() {
        try {
            // Only the first placement id is used as the ad unit; with none, the load fails at
            // once with error code 15.
            if (placement.getPlacementIds().length <= 0) {
                AdLog.errorWithTag(logTag, "onLoad must have plamentId");
                notifyLoadFailed(AcbAdErrors.create(15));
                return;
            }

            // Only one image is requested per ad.
            NativeAdOptions.Builder builder = new NativeAdOptions.Builder().setRequestMultipleImages(false).setImageOrientation(2);

            builder.setAdChoicesPlacement(1);

            // ImageView mode asks for URLs of image assets, which AdmobNativeAd.getImageUrl reads;
            // any other mode sets video options with the configured mute setting instead.
            if (primaryViewType == AdmobNativeAd.PrimaryViewType.ImageView) {
                builder.setReturnUrlsForImageAssets(true);
            } else {
                builder.setVideoOptions(new VideoOptions.Builder().setStartMuted(videoStartMuted).build());
            }
            NativeAdOptions nativeAdOptions = builder.build();

            try {
                AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, placement.getPlacementIds()[0]);
                // Each enabled category registers its own loaded callback: category 1 for app
                // install ads, category 2 for content ads; with neither enabled, the loader is
                // built with no loaded callback.
                if (placement.isCategoryEnabled(1)) {
                    AdLog.debug("Admob load categogy : app");
                    adLoaderBuilder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(final NativeAppInstallAd appInstallAd) {
                            AdLog.infoWithTag(logTag, "onAppInstallAdLoaded()");
                            if (appInstallAd == null) {
                                notifyLoadFailed(AcbAdErrors.create(20));
                            } else {
                                // The wrapper gets adListener so that releasing it clears nativeAd
                                // here; the ad is delivered as a one-element list.
                                nativeAd = new AdmobNativeAd(placement, null, appInstallAd, primaryViewType, adListener);
                                List<AcbNativeAd> adOfferList = new ArrayList<AcbNativeAd>();
                                adOfferList.add(nativeAd);
                                notifyLoaded(adOfferList);
                            }
                        }
                    });
                }

                if (placement.isCategoryEnabled(2)) {
                    AdLog.debug("Admob load categogy : link");
                    adLoaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd contentAd) {
                            AdLog.infoWithTag(logTag, "onContentAdLoaded()");
                            if (contentAd == null) {
                                notifyLoadFailed(AcbAdErrors.create(20));
                            } else {
                                nativeAd = new AdmobNativeAd(placement, contentAd, null, primaryViewType, adListener);
                                List<AcbNativeAd> adOfferList = new ArrayList<AcbNativeAd>();
                                adOfferList.add(nativeAd);
                                notifyLoaded(adOfferList);
                            }
                        }
                    });
                }

                adLoader = adLoaderBuilder.withAdListener(adListener).withNativeAdOptions(nativeAdOptions).build();
            } catch (NullPointerException e) {
                String msg = "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e));
                notifyLoadFailed(AcbAdErrors.create(9, msg));
                return;
            }
            PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
            // When personalized ads are not allowed, the npa extra set to "1" is attached for the
            // AdMob adapter, marking the request as non-personalized.
            if (! AcbAdsManager.getInstance().isPersonalizedAdsAllowed()) {
                Bundle extrasBundle = new Bundle();
                extrasBundle.putString("npa", "1");
                adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extrasBundle);
            }
            if (!TextUtils.isEmpty(placement.getContentUrl())) {
                adBuilder.setContentUrl(placement.getContentUrl());
            }
            // In debug builds the second placement id, when present and non-empty, is registered
            // as the test device; otherwise a fixed device id is used.
            if (AdLog.isDebugBuild()) {
                if (placement.getPlacementIds().length > 1 && ! TextUtils.isEmpty(placement.getPlacementIds()[1])) {
                    adBuilder.addTestDevice(placement.getPlacementIds()[1]);
                } else {
                    adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                }

            }
            adLoader.loadAd(adBuilder.build());
        } catch (Throwable e) {
            notifyLoadFailed(AcbAdErrors.create(9, e.toString()));
        }
    }

    /**
     * Listens to the loader and also serves as the release listener of every wrapped ad.
     */
    AdLoadListener adListener = new AdLoadListener() {

        @Override
        public void onRelease() {
            nativeAd = null;
        }

        @Override
        public void onAdClosed() {
            AdLog.infoWithTag(logTag, "onAdClosed()");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            AdLog.infoWithTag(logTag, "onAdFailedToLoad(), Admob Native Ad Request Failed! error code = " + errorCode);
            // The SDK's error code is turned into a framework error tagged with the network name.
            notifyLoadFailed(AcbAdErrors.create("Dfp Native", errorCode));
        }

        @Override
        public void onAdLeftApplication() {
            AdLog.infoWithTag(logTag, "onAdLeftApplication(), The Ad Is Clicked.");
            // Leaving the application is taken as the click signal; it is credited to the current
            // ad, or dropped if that ad has already been released.
            if (nativeAd != null) {
                nativeAd.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            AdLog.infoWithTag(logTag, "onAdOpened()");
        }
    };

}
