/*
 * Represents one Smaato interstitial that is shown through the shared SmaatoInterstitialManager.
 * It registers under the manager's fixed placementKey when attached and asks the manager to show.
 * It turns the manager's show, click and close callbacks into its own notifications, and
 * unregisters when released.
 */
package net.vallara.ads.adadapter.SmaatoInterstitialAdapter;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbInterstitialManager;

public class SmaatoInterstitialAd extends AcbInterstitialAd implements AcbInterstitialManager.AdShowListener{

    public SmaatoInterstitialAd(AcbAdPlacement cAdPlacement) {
        super(cAdPlacement);
    }

    @Override
    public void onAttach() {
        SmaatoInterstitialManager.getInstance().addListener(SmaatoInterstitialManager.placementKey,this);
    }


    @Override
    public void showAd() {
        SmaatoInterstitialManager.getInstance().show(SmaatoInterstitialManager.placementKey, this);
    }

    @Override
    public void onClose() {
        notifyClosed();
        // Closing ends the ad's life: listeners hear about the close before destroy runs.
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
        SmaatoInterstitialManager.getInstance().removeListener(SmaatoInterstitialManager.placementKey,this);
    }

    @Override
    public void onShow() {
        notifyShown();
    }
}
