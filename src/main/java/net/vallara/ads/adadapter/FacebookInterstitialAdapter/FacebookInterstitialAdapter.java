/*
 * Loads a single Facebook interstitial for a placement and hands it to the base adapter as a
 * FacebookInterstitialAd. onLoad creates the SDK ad with the first placement ID, attaches the
 * listener and starts the load. The listener turns an SDK error into a vendor failure. It posts
 * success to the handler made in onLoad, where the ad is wrapped and the field cleared so the
 * wrapper takes it over.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.common.concurrent.AdLog;

public class FacebookInterstitialAdapter extends AcbInterstitialAdapter {
    private static final String TAG = "FacebookInterstitialAdapter";
    private InterstitialAd interstitialAd;
    /**
     * Created in onLoad with the calling thread's looper, so onLoad must run on a thread that has
     * a looper, and load results are handled back on that thread.
     */
    private Handler handler;

    public FacebookInterstitialAdapter(Context context, AcbAdPlacement acbAdPlacement) {
        super(context, acbAdPlacement);
    }

    public static boolean initSDK(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdLog.infoWithTag(TAG, "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    @Override
    public void initDefaultConfig() {
        // The defaults are 3600, 100 and 5, and setDefaultConfig defines what each one means.
        placement.setDefaultConfig(3600, 100, 5);
    }

    @Override
    public void onLoad() {
        // Without a placement ID, fails with error code 15 before creating any SDK ad.
        if (placement.getPlacementIds().length <= 0) {
            AdLog.error("Facebook Interstitial Adapter onLoad() must have plamentId");
            notifyLoadFailed(AcbAdErrors.fromCode(15));
            return;
        }
        interstitialAd = new InterstitialAd(context, placement.getPlacementIds()[0]);
        interstitialAd.setAdListener(adListener);
        // Must exist before loadAd starts, since onAdLoaded posts through it.
        handler = new Handler();
        try {
            interstitialAd.loadAd();
        } catch (Throwable exception) {
            // A throwable from loadAd is reported as error code 9 with its stack trace.
            notifyLoadFailed(AcbAdErrors.fromCodeWithMessage(9, "Unexpected exception " + ((exception != null) ? Log.getStackTraceString(exception) : "exception=null")));
        }
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
        }

        @Override
        public void onError(Ad ad, AdError error) {
            notifyLoadFailed(AcbAdErrors.fromVendor("Facebook Interstitial", error.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AdLog.isDebugBuild()) {
                        AdLog.infoWithTag(TAG, "onAdLoaded(), ad = " + String.valueOf(ad));
                    }
                    // A null ad, or a field already cleared, is reported as error code 20 instead
                    // of a delivered ad.
                    if (ad != null && interstitialAd != null) {
                        AdLog.infoWithTag(TAG, "onAdLoaded(), Load Success, Facebook!");
                        FacebookInterstitialAd interstitialAd = new FacebookInterstitialAd(placement, FacebookInterstitialAdapter.this.interstitialAd);
                        ArrayList ads = new ArrayList<>();
                        ads.add(interstitialAd);
                        // Clearing the field hands the SDK ad to the wrapper, so onRelease will
                        // not destroy a delivered ad.
                        FacebookInterstitialAdapter.this.interstitialAd = null;
                        notifyAdsLoaded(ads);
                    } else {
                        AdLog.infoWithTag(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        notifyLoadFailed(AcbAdErrors.fromCode(20));
                    }
                }
            });
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };

    @Override
    public void onRelease() {
        super.onRelease();
        // Destroys only an ad that was never handed off; the field itself is left as it is.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
