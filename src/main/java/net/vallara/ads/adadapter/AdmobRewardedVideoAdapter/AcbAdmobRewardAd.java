/*
 * Reward ad returned to callers for an AdMob rewarded video. As the manager's RewardAdCallback, it
 * passes each event it receives (displayed, clicked, rewarded, closed) to the matching base-class
 * notification. On release it also asks the manager to release it under the manager's single
 * placement key.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbRewardManager;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.common.concurrent.AdLog;

public class AcbAdmobRewardAd extends AcbRewardAd implements AcbRewardManager.RewardAdCallback {
    public AcbAdmobRewardAd(AcbAdPlacement placement) {
        super(placement);
    }

    @Override
    public void onAdClosed() {
        notifyRewardAdClosed();
    }

    @Override
    public void onRewarded() {
        notifyRewardEarned();
    }

    @Override
    protected void notifyRewardAdClosed() {
        super.notifyRewardAdClosed();
    }

    @Override
    public void onAdDisplayed() {
        notifyRewardAdDisplayed();
    }

    @Override
    public void onAdClicked() {
        notifyRewardAdClicked();
    }

    @Override
    public void release() {
        super.release();
        AdLog.debugWithTag("AcbAdmobRewardAd", "on Ad released");
        // Every AdMob reward ad uses the same placementKey, so the manager tells ads apart only by
        // the callback object passed here.
        AcbAdmobRewardManager.getInstance().releaseAd(AcbAdmobRewardManager.placementKey, this);
    }
}
