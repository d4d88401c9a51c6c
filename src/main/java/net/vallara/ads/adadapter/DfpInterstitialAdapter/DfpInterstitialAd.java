/*
 * Wraps a loaded PublisherInterstitialAd and forwards its lifecycle to the AcbInterstitialAd base:
 * opened becomes onDisplayed, clicked becomes onClicked, and closed becomes onClosed. The listener
 * is installed only when show is called, because the adapter strips its loading listener before
 * handing the ad over. After close or release the reference is null, so a later show fails inside
 * the try and is reported as code 9.
 */
package net.vallara.ads.adadapter.DfpInterstitialAdapter;

import android.util.Log;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.concurrent.AdLog;

public class DfpInterstitialAd extends AcbInterstitialAd {

    private final static String TAG = DfpInterstitialAd.class.getSimpleName();

    private PublisherInterstitialAd interstitialAd;

    public DfpInterstitialAd(AcbAdPlacement placement, PublisherInterstitialAd interstitialAd) {
        super(placement);
        this.interstitialAd = interstitialAd;
    }


    @Override
    public void show() {
        try {
            // The listener is set just before show, so the only events that reach this ad are
            // those from displaying it.
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    DfpInterstitialAd.this.onClicked();
                    AdLog.debugWithTag(TAG, "Ad Clicked");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    DfpInterstitialAd.this.onClosed();
                    AdLog.debugWithTag(TAG, "Ad Closed");
                    // The null check covers a close that arrives after doRelease has already
                    // cleared the field. Dropping the reference here ends this ad's use of the SDK
                    // object.
                    if (interstitialAd != null) {
                        interstitialAd.setAdListener(null);
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();


                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    // Only logs the event; clicks reach the base class through onAdClicked.
                    AdLog.debugWithTag(TAG, "Ad Clicked onAdLeftApplication");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                }


                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    DfpInterstitialAd.this.onDisplayed();
                    AdLog.debugWithTag(TAG, "Ad Display");
                }


            });

            interstitialAd.show();

        } catch (Throwable e) {
            // Any throwable, including a call made after the reference was cleared, becomes
            // failure code 9 with the stack trace in its message.
            notifyFailed(AcbAdErrors.create(9, "Unexpected exception " + Log.getStackTraceString(e)));
        }
    }

    @Override
    protected void doRelease() {
        // Only detaches the listener and drops the reference; there is no separate destroy step
        // for the interstitial.
        AdLog.debugWithTag(TAG, "Ad doRelease");

        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        super.doRelease();
    }
}
