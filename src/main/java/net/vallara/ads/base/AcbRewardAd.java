/*
 * Reward video ad base. show() runs an action the loader sets through the package-private
 * setShowAction; with no action set it does nothing. Vendor event methods map to AcbAd's display,
 * click and close notifications.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.concurrent.AdLog;

/**
 * 激励视频广告
 */
public abstract class AcbRewardAd extends AcbAd {

    private Runnable showAction;

    protected AcbRewardAd(AcbAdPlacement placement) {
        super(placement);
    }

    /**
     * 由加载它的 AcbRewardManager 展示
     */
    public void show() {
        if (showAction != null) {
            showAction.run();
        }
    }

    /**
     * Package-private, so only classes in this package can set how the ad is shown.
     */
    void setShowAction(Runnable showAction) {
        this.showAction = showAction;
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
        // An earned reward is only logged with the ad description; notifyRewardEarned routes here
        // too.
        AdLog.debug("reward earned " + getDescription());
    }

    protected void notifyRewardEarned() {
        notifyRewarded();
    }
}
