package net.vallara.ads.base;

import net.vallara.ads.common.concurrent.AdLog;

/**
 * 激励视频广告
 */
public abstract class AcbRewardAd extends AcbAd {

    protected AcbRewardAd(AcbAdPlacement placement) {
        super(placement);
    }

    protected void notifyRewardAdDisplayed() {
        notifyAdDisplayed();
    }

    protected void notifyRewardAdClicked() {
        notifyAdClicked();
    }

    protected void notifyRewardAdClosed() {
        notifyAdClosed();
    }

    protected void notifyRewarded() {
        AdLog.debug("reward earned " + getDescription());
    }

    protected void notifyRewardEarned() {
        notifyRewarded();
    }
}
