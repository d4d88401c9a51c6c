/*
 * Wraps a MoPub interstitial that AmazonInterstitialAdapter has finished loading. show displays it
 * only when the reference is non-null and isReady is true; otherwise it returns without any notify
 * call. Before showing, it swaps in a listener that forwards shown, clicked and dismissed to the
 * base class. doRelease destroys the MoPub object after the base release.
 */
package net.vallara.ads.adadapter.AmazonInterstitialAdapter;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.concurrent.AdLog;

public class MopubInterstitialAd extends AcbInterstitialAd {
    /**
     * Owned here alone once the adapter has cleared its own field at hand-over.
     */
    private MoPubInterstitial mopubInterstitial;

    /**
     * Package-private: only classes in this package, such as the adapter's load callback, create
     * it.
     */
    MopubInterstitialAd(AcbAdPlacement placement, MoPubInterstitial ad) {
        super(placement);
        mopubInterstitial = ad;
    }

    @Override
    public void show() {
        AdLog.infoWithTag("AcbAmazonmopubInterstitialAd", "show(), interstitialAd = " + mopubInterstitial);
        if (mopubInterstitial != null) {
            AdLog.infoWithTag("AcbAmazonmopubInterstitialAd", "showAd(), interstitialAd.isReady() = " + mopubInterstitial.isReady());
            // If the ad is not ready, show does nothing: no listener is set and no notify call is
            // made.
            if (mopubInterstitial.isReady()) {
                mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    // The load and failure callbacks are empty because loading finished before
                    // hand-over.
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        AdLog.infoWithTag("AcbAmazonmopubInterstitialAd", "onInterstitialShown(), Ad shown");
                        notifyShown();
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        AdLog.infoWithTag("AcbAmazonmopubInterstitialAd", "onInterstitialClicked(), Ad clicked");
                        notifyClicked();
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        AdLog.infoWithTag("AcbAmazonmopubInterstitialAd", "onInterstitialDismissed(), Ad close");
                        notifyClosed();
                    }
                });
                mopubInterstitial.show();
            }
        }
    }

    @Override
    protected void doRelease() {
        // The base release runs first, then the MoPub object is destroyed; the field keeps its
        // reference afterwards.
        super.doRelease();
        if (mopubInterstitial != null) {
            mopubInterstitial.destroy();
        }
    }
}
