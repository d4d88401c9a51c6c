/*
 * Wraps a loaded Facebook interstitial for display and timing analytics. onShow shows the ad if
 * the SDK reports it loaded and records the start time. The listener installed in the constructor
 * forwards display, dismiss and click events to the base class and stamps the display, impression
 * and click times. reportDuration turns each pair of stamps into a bucketed analytics event. It
 * logs only when the static placementId matches the vendor config name, so timing is recorded for
 * that one configured vendor alone.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.analytics.Analytics;
import net.vallara.ads.common.concurrent.AdLog;

public class FacebookInterstitialAd extends AcbInterstitialAd {
    private static final String TAG = "AcbFBInterstitialAd";
    /**
     * Timestamps are in epoch milliseconds and start at 0. A stamp still 0 when an event fires,
     * such as a click with no prior impression, yields a very large duration that lands in "3sUP".
     */
    private long showStartTime;
    private long impressionTime;
    private long displayTime;
    private long clickTime;
    private InterstitialAd interstitialAd;
    /**
     * Shared by every instance: reportDuration logs only for the vendor whose config name equals
     * this value, and while it is null or empty nothing is logged.
     */
    public static String placementId = null;

    public FacebookInterstitialAd(AcbAdPlacement acbAdPlacement, InterstitialAd interstitialAd) {
        super(acbAdPlacement);
        this.interstitialAd = interstitialAd;
        // Replaces the loader's listener so that display, click and dismiss events from now on
        // reach this ad.
        this.interstitialAd.setAdListener(adListener);
    }

    @Override
    public void onShow() {
        AdLog.infoWithTag(TAG, "show(), interstitialAd = " + interstitialAd);
        if (interstitialAd == null) {
            return;
        }
        boolean bAdLoaded = interstitialAd.isAdLoaded();
        AdLog.infoWithTag(TAG, "showAd(), interstitialAd.isLoaded() = " + bAdLoaded);
        // When the SDK says the ad is not loaded nothing is shown, but the start time is still
        // recorded below.
        if (bAdLoaded) {
            interstitialAd.show();
        }
        showStartTime = System.currentTimeMillis();
    }

    @Override
    protected void doRelease() {
        // The SDK ad is destroyed before the base release and the field is cleared, so a later
        // onShow returns early.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        super.doRelease();
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            AdLog.infoWithTag(TAG, "onInterstitialDisplayed(), Ad display");
            notifyAdDisplayed();
            displayTime = System.currentTimeMillis();
            reportDuration("adShow_display", showStartTime, displayTime);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            AdLog.infoWithTag(TAG, "onInterstitialDismissed(), user closed the Ad");
            notifyAdClosed();
        }

        @Override
        public void onError(Ad ad, AdError error) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onAdClicked(Ad ad) {
            AdLog.infoWithTag(TAG, "onAdClicked(), user click the Ad");
            notifyAdClicked();
            clickTime = System.currentTimeMillis();
            reportDuration("impression_click", impressionTime, clickTime);
            reportDuration("display_click", displayTime, clickTime);
            reportDuration("adShow_click", showStartTime, clickTime);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            impressionTime = System.currentTimeMillis();
            reportDuration("adShow_impression", showStartTime, impressionTime);
        }
    };

    // Logs the elapsed milliseconds between two events, grouped into buckets
    private void reportDuration(String key, long start, long end) {
        // Requires the static placementId to equal the vendor config name and the config to have
        // at least one placement ID, which is appended to the name to form the event name.
        if (!TextUtils.isEmpty(FacebookInterstitialAd.placementId) && getVendorConfig() != null && getVendorConfig().getName() != null && FacebookInterstitialAd.placementId.equals(getVendorConfig().getName()) && getVendorConfig().getPlacementIds().length > 0) {
            String value;
            long duration = end - start;
            // Each duration goes to the first bound it is below: 450 ms gives "500", exactly 1000
            // ms gives "1500", 3000 ms or more gives "3sUP", and a negative duration gives "0".
            if (duration < 0) {
                value = "0";
            } else if (duration < 100) {
                value = "100";
            } else if (duration < 200) {
                value = "200";
            } else if (duration < 500) {
                value = "500";
            } else if (duration < 700) {
                value = "700";
            } else if (duration < 1000) {
                value = "1000";
            } else if (duration < 1500) {
                value = "1500";
            } else if (duration < 2000) {
                value = "2000";
            } else if (duration < 3000) {
                value = "3000";
            } else {
                value = "3sUP";
            }
            Analytics.logEvent(getVendorConfig().getName() + getVendorConfig().getPlacementIds()[0], key, value);
        }
    }
}
