/*
 * Loads one interstitial for a placement and hands it to the ad framework as an
 * AcbAdmobInterstitialAd. onLoad checks the placement ids and the Huawei/GDPR rule, then posts the
 * request to the main looper. There it builds an InterstitialAd for the first placement id and
 * attaches a request carrying consent and content-rating extras. The shared adListener receives
 * the result. On success it moves the SDK object into a new wrapper and clears the field, and the
 * wrapper then takes over the SDK callbacks. Load failures and thrown exceptions both go to
 * notifyLoadFailed.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import net.vallara.AcbAdsManager;
import net.vallara.ads.adadapter.admob.AdMobInitializer;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;

public class AdmobInterstitialAdapter extends AcbInterstitialAdapter {
    protected InterstitialAd interstitialAd;
    /**
     * Listener for the load phase only. Once the wrapper is built, its constructor installs its
     * own listener, so display, click and close events never reach this one.
     */
    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            notifyLoadFailed(AcbAdErrors.fromVendorCode("Admob Interstitial", errorCode));
        }

        @Override
        public void onAdLoaded() {
            AdLog.infoWithTag("AdmobInterstitialAdapter", "onAdLoaded()");
            AcbAdmobInterstitialAd ad = new AcbAdmobInterstitialAd(placement, interstitialAd);
            ArrayList ads = new ArrayList<>();
            ads.add(ad);
            // The field is cleared after the handoff, so the adapter keeps no reference to an ad
            // that the wrapper now owns and releases.
            interstitialAd = null;
            notifyAdsLoaded(ads);
        }
    };

    public AdmobInterstitialAdapter(Context context, AcbAdPlacement acbAdPlacement) {
        super(context, acbAdPlacement);
    }

    /**
     * init sdk
     */
    public static boolean initSDK(Context context) {
        // Availability depends only on the API level. On newer devices this always returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {

            AdLog.infoWithTag("AdmobInterstitialAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }

        return true;
    }

    /**
     * Initialize admob SDK
     *
     * @param application Your Application instance
     * @param callback    Callback to trigger when SDK is initialized or initialized failed.
     */
    public static void initializeSDK(Application application, Runnable callback) {
        // Uses the shared AdMobInitializer with the base class's initHandler, so interstitial and
        // other AdMob adapters share one initialization.
        AdMobInitializer.initialize(application, callback, AcbInterstitialAdapter.initHandler);
    }

    @Override
    protected boolean isSdkInitialized() {
        return AdMobInitializer.isInitialized();
    }

    @Override
    public void initPlacementConfig() {
        placement.setCacheDefaults(3600, 100, 5);
    }

    @Override
    public void onLoad() {
        // With an empty id array the load fails with code 15 and the SDK is never touched.
        if (placement.getPlacementIds().length <= 0) {
            AdLog.error("Admob Interstitial Adapter onLoad() must have plamentId");
            notifyLoadFailed(AcbAdErrors.fromCode(15));
        } else {
            // The load is blocked only for a Huawei device without GDPR consent. A non-Huawei
            // device without consent still loads, but the request then carries npa=1.
            if (!AdMobInitializer.isHuaweiDevice || AcbAdsManager.getInstance().isGdprConsentGranted()) {
                // The SDK objects are created and loaded on the main thread, so onLoad may be
                // called from any thread.
                new Handler(AppContext.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            interstitialAd = new InterstitialAd(context);
                            // Only the first placement id is used as the ad unit. Any further ids
                            // are ignored here.
                            interstitialAd.setAdUnitId(placement.getPlacementIds()[0]);
                            interstitialAd.setAdListener(adListener);

                            AdLog.infoWithTag("AdmobInterstitialAdapter", "onLoad(), Start Load AdmobInterstitialAd, interstitialAd = " + interstitialAd);

                            AdRequest.Builder builder = new AdRequest.Builder();
                            if (!TextUtils.isEmpty(placement.getContentUrl())) {
                                builder.setContentUrl(placement.getContentUrl());
                            }

                            Bundle extras = new Bundle();
                            // Without GDPR consent only non-personalized ads are requested
                            if (!AcbAdsManager.getInstance().isGdprConsentGranted()) {
                                extras.putString("npa", "1");
                            }
                            // "unknow" marks an unset rating. Any other value is sent unchanged as
                            // max_ad_content_rating.
                            if (!AcbAdsManager.getInstance().getMaxAdContentRating().equals("unknow")) {
                                extras.putString("max_ad_content_rating", AcbAdsManager.getInstance().getMaxAdContentRating());
                            }
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                            AdRequest adRequest = builder.build();

                            interstitialAd.loadAd(adRequest);
                        } catch (Throwable e) {

                            // Any Throwable thrown while building or loading the ad becomes error
                            // code 9, with the stack trace in the message.
                            notifyLoadFailed(AcbAdErrors.fromCodeMessage(9,
                                    "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                        }
                    }
                });
            } else {
                AdLog.errorWithTag("AdmobInterstitialAdapter", "GDPR NOT CONSENT HUWEI User can't onLoad ");
                notifyLoadFailed(AcbAdErrors.fromVendorMessage(placement.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad "));
            }
        }
    }

}
