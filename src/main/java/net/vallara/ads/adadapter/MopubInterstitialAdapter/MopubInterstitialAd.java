/*
 * Wraps a MoPub interstitial that has already loaded so the framework can show and destroy it as
 * an AcbInterstitialAd. showAd installs a listener that forwards the SDK's shown, clicked and
 * dismissed events to the base class notify methods, and only then calls show. destroyAd runs the
 * base cleanup and then releases the SDK object.
 */
package net.vallara.ads.adadapter.MopubInterstitialAdapter;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.concurrent.AdLog;

public class MopubInterstitialAd extends AcbInterstitialAd {
    /**
     * Held from construction until destroyAd; this class never calls load on it, so it expects an
     * interstitial whose loading is already finished.
     */
    private MoPubInterstitial interstitialAd;

    /**
     * the constructor of Mopub interstitial
     *
     * @param placement    the placement related
     * @param interstitial the ad from mopub
     */
    MopubInterstitialAd(AcbAdPlacement placement, MoPubInterstitial interstitial) {
        super(placement);
        this.interstitialAd = interstitial;
        // Overrides the base class expiry with 60000 for this ad type; how the value is applied is
        // up to the base class.
        this.expireTime = 60000;
    }

    @Override
    public void showAd() {
        AdLog.infoWithTag("AcbMopubInterstitialAd", "show(), interstitialAd = " + this.interstitialAd);
        if (this.interstitialAd != null) {
            AdLog.infoWithTag("AcbMopubInterstitialAd", "showAd(), interstitialAd.isReady() = " + this.interstitialAd.isReady());
            // When the SDK reports the ad is not ready, nothing is shown and no notify method
            // fires, so callers get neither a displayed nor a closed event.
            if (this.interstitialAd.isReady()) {
                // The listener is replaced at show time, so the load-phase listener set by the
                // adapter stops receiving events; the load and fail callbacks stay empty because
                // loading is already over.
                this.interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        AdLog.infoWithTag("AcbMopubInterstitialAd", "onInterstitialShown(), Ad shown");
                        MopubInterstitialAd.this.notifyAdDisplayed();
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        AdLog.infoWithTag("AcbMopubInterstitialAd", "onInterstitialClicked(), Ad clicked");
                        MopubInterstitialAd.this.notifyAdClicked();
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        AdLog.infoWithTag("AcbMopubInterstitialAd", "onInterstitialDismissed(), Ad close");
                        MopubInterstitialAd.this.notifyAdClosed();
                    }
                });
                // show comes after the listener is installed, so the shown callback cannot be
                // missed.
                this.interstitialAd.show();
            }
        }
    }

    @Override
    protected void destroyAd() {
        // Base cleanup runs first, then the SDK object is destroyed; a null field skips only the
        // SDK call.
        super.destroyAd();
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
        }
    }
}
