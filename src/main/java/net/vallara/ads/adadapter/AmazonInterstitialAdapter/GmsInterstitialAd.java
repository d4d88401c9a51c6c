/*
 * Wraps a Google Publisher interstitial that AmazonInterstitialAdapter has finished loading. show
 * installs a listener that turns opened, clicked and closed into notifyShown, notifyClicked and
 * notifyClosed, then displays the ad. Closing and doRelease both detach the listener and drop the
 * reference.
 */
package net.vallara.ads.adadapter.AmazonInterstitialAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.concurrent.AdLog;

public class GmsInterstitialAd extends AcbInterstitialAd {
    private static final String TAG = GmsInterstitialAd.class.getSimpleName();

    /**
     * Becomes null once the ad closes or is released.
     */
    private PublisherInterstitialAd gmsInterstitial;

    public GmsInterstitialAd(AcbAdPlacement adPlacement, PublisherInterstitialAd gmsInterstitial) {
        super(adPlacement);
        this.gmsInterstitial = gmsInterstitial;
    }

    @Override
    public void show() {
        // This replaces the load listener, which the adapter detached at hand-over; only opened,
        // clicked and closed reach the base class's notify methods.
        gmsInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                notifyClicked();
                AdLog.debugWithTag(TAG, "Ad Clicked");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                notifyClosed();
                AdLog.debugWithTag(TAG, "Ad Closed");
                // Guarded because doRelease may already have cleared the field.
                if (null != gmsInterstitial) {
                    gmsInterstitial.setAdListener(null);
                    gmsInterstitial = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                AdLog.debugWithTag(TAG, " onAdImpression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                AdLog.debugWithTag(TAG, "Ad Clicked onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                notifyShown();
                AdLog.debugWithTag(TAG, "Ad Display");
            }
        });
        gmsInterstitial.show();
    }

    @Override
    protected void doRelease() {
        AdLog.debugWithTag(TAG, "Ad doRelease");
        // After a close the field is already null, so release only logs and calls the base class.
        if (null != gmsInterstitial) {
            gmsInterstitial.setAdListener(null);
            gmsInterstitial = null;
        }
        super.doRelease();
    }
}
