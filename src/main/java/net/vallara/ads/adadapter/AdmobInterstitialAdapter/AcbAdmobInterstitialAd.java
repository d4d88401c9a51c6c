/*
 * Wraps an interstitial that has already loaded and turns its open, leave-app and close events
 * into the base class's displayed, clicked and closed notifications. The ad is shown only if it
 * reports itself loaded. On release the wrapper detaches its listener and drops its references.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.concurrent.AdLog;

public class AcbAdmobInterstitialAd extends AcbInterstitialAd {

    protected InterstitialAd interstitialAd;

    public AcbAdmobInterstitialAd(AcbAdPlacement placement, InterstitialAd interstitialAd) {
        super(placement);
        this.interstitialAd = interstitialAd;
        // Java runs field initializers before the constructor body, so adListener is already set
        // here even though it is declared below. This call replaces any listener the loading
        // adapter had installed, so later events reach this wrapper.
        interstitialAd.setAdListener(adListener);
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdOpened() {
            AdLog.infoWithTag("AcbAdmobInterstitialAd", "onAdOpened(), Ad display");
            notifyAdDisplayed();
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the application is counted as a click.
            AdLog.infoWithTag("AcbAdmobInterstitialAd", "onAdLeftApplication(), user click the Ad");
            notifyAdClicked(); // clicked
        }

        @Override
        public void onAdClosed() {
            AdLog.infoWithTag("AcbAdmobInterstitialAd", "onAdClosed(), user close the Ad");
            notifyAdClosed(); // Closed
        }
    };
    @Override
    public void showAd() {
        AdLog.infoWithTag("AcbAdmobInterstitialAd", "show(), interstitialAd = " + interstitialAd);
        if (interstitialAd != null) {
            AdLog.infoWithTag("AcbAdmobInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isLoaded());
            // If the ad is not loaded, showAd does nothing and sends no notification.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    protected void release() {
        super.release();
        if (interstitialAd != null) {
            // The listener is detached before the references are cleared, so later SDK callbacks
            // do not reach a released wrapper. A second release finds interstitialAd null and
            // skips this block.
            interstitialAd.setAdListener(null);
            interstitialAd = null;
            adListener = null;
        }
    }
}
