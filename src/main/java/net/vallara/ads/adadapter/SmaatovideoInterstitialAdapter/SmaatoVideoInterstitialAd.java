/*
 * Represents one Smaato video interstitial shown through the shared
 * SmaatoVideoInterstitialManager. It registers under that manager's fixed placementKey when
 * attached and asks the manager to show the video. It forwards the manager's show, click and close
 * callbacks as its own notifications, and unregisters on release.
 */
package net.vallara.ads.adadapter.SmaatovideoInterstitialAdapter;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbInterstitialManager;

public class SmaatoVideoInterstitialAd extends AcbInterstitialAd implements AcbInterstitialManager.AdShowListener{

    public SmaatoVideoInterstitialAd(AcbAdPlacement cAdPlacement) {
        super(cAdPlacement);
    }

    @Override
    public void onAttach() {
        SmaatoVideoInterstitialManager.getInstance().addListener(SmaatoVideoInterstitialManager.placementKey,this);
    }


    @Override
    public void showAd() {
        SmaatoVideoInterstitialManager.getInstance().show(SmaatoVideoInterstitialManager.placementKey, this);
    }

    @Override
    public void onClose() {
        notifyClosed();
        // On close the listeners are notified first, and only then does the ad destroy itself.
        destroy();
    }

    @Override
    public void onClick() {
        notifyClicked();
    }

    @Override
    public void onReady() {

    }

    @Override
    protected void onRelease() {
        super.onRelease();
        SmaatoVideoInterstitialManager.getInstance().removeListener(SmaatoVideoInterstitialManager.placementKey,this);
    }

    @Override
    public void onShow() {
        notifyShown();
    }
}
