/*
 * Wraps a loaded Facebook RewardedVideoAd as an AcbRewardAd and turns the SDK's callbacks into
 * framework notifications: click, display on impression, reward on completion, and close. The
 * constructor replaces the adapter's load listener with its own, and from then on this wrapper
 * owns the SDK object. Closing the video destroys the ad, and release() and destroy() also destroy
 * it.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.concurrent.AdLog;

public class FacebookRewardedAd extends AcbRewardAd {
    /**
     * Initialized as a field, so it already exists when the constructor passes it to
     * setAdListener.
     */
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onAdClicked(Ad ad) {
            AdLog.infoWithTag("AcbFBRewardAd", "RewardAd clicked");
            FacebookRewardedAd.this.notifyAdClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            AdLog.infoWithTag("AcbFBRewardAd", "RewardAd start to display");
            // The SDK's impression log marks the moment the ad is reported as displayed.
            FacebookRewardedAd.this.notifyAdDisplayed();
        }

        @Override
        public void onRewardedVideoClosed() {
            AdLog.infoWithTag("AcbFBRewardAd", "RewardAd closed");
            FacebookRewardedAd.this.notifyRewardAdClosed();
            // The ad is destroyed right after the close notification, so the same wrapper is not
            // meant to be shown again.
            FacebookRewardedAd.this.destroy();
        }

        @Override
        public void onRewardedVideoCompleted() {
            AdLog.infoWithTag("AcbFBRewardAd", "RewardAd play to end");
            // The reward is granted when playback completes, separately from the close event.
            FacebookRewardedAd.this.notifyRewarded();
        }
    };

    private RewardedVideoAd rewardedVideoAd;

    public FacebookRewardedAd(AcbAdPlacement placement, RewardedVideoAd rewardedVideoAd) {
        super(placement);
        this.rewardedVideoAd = rewardedVideoAd;
        this.rewardedVideoAd.setAdListener(this.adListener);
    }

    @Override
    protected void release() {
        super.release();
        AdLog.debugWithTag("AcbFBRewardAd", "doRelease");
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.destroy();
        }
    }

    public void show() {
        // Does nothing when the SDK object is null or does not report the ad as loaded.
        if (this.rewardedVideoAd != null && this.rewardedVideoAd.isAdLoaded()) {
            this.rewardedVideoAd.show();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.destroy();
        }
    }
}
