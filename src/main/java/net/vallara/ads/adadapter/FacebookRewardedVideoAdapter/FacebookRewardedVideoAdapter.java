/*
 * Loads one Facebook rewarded video for a placement and delivers it to the framework wrapped as a
 * FacebookRewardedAd. loadAd builds the SDK ad from the first placement id with the shared
 * listener, creates a Handler on the calling thread and starts the request. A successful load is
 * posted to that handler, wrapped and passed to notifyAdsLoaded. SDK errors, exceptions and Errors
 * thrown by loadAd go to notifyLoadFailed. The rewardedVideoAd field tracks only the request in
 * flight and is cleared when the wrapper takes it over, so cancel() destroys only an unfinished
 * load.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.common.concurrent.AdLog;

public class FacebookRewardedVideoAdapter extends AcbRewardAdapter {
    private Handler handler;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * One listener is reused for every load. Only the load-result callbacks act here, because
     * FacebookRewardedAd installs its own listener for playback events.
     */
    private RewardedVideoAdListener rewardedVideoListener = new RewardedVideoAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            AdLog.debugWithTag("FacebookRewardAdapter", adError.getErrorMessage());
            // Failures are reported directly from the SDK callback, without posting to the
            // handler.
            FacebookRewardedVideoAdapter.this.notifyLoadFailed(AcbAdErrors.fromAdapterMessage("Facebook Rewarded Video", adError.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            // Success is re-posted so that wrapping and delivery run on the thread that called
            // loadAd.
            FacebookRewardedVideoAdapter.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AdLog.isDebugBuild()) {
                        AdLog.infoWithTag("FacebookRewardAdapter", "onAdLoaded(), ad = " + String.valueOf(ad));
                    }
                    // A null ad, or a field already cleared by an earlier success, is reported as
                    // a failure instead of an empty delivery.
                    if (ad == null || FacebookRewardedVideoAdapter.this.rewardedVideoAd == null) {
                        AdLog.infoWithTag("FacebookRewardAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        FacebookRewardedVideoAdapter.this.notifyLoadFailed(AcbAdErrors.fromCode(20));
                        return;
                    }
                    AdLog.infoWithTag("FacebookRewardAdapter", "onAdLoaded(), Load Success, Facebook!");
                    FacebookRewardedAd facebookRewardedAd = new FacebookRewardedAd(FacebookRewardedVideoAdapter.this.adPlacement, FacebookRewardedVideoAdapter.this.rewardedVideoAd);
                    ArrayList rewardAds = new ArrayList<>();
                    rewardAds.add(facebookRewardedAd);
                    // Clearing the field hands ownership to the wrapper, so cancel() afterwards
                    // does not destroy the delivered ad.
                    FacebookRewardedVideoAdapter.this.rewardedVideoAd = null;
                    FacebookRewardedVideoAdapter.this.notifyAdsLoaded(rewardAds);
                }
            });
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }

        @Override
        public void onRewardedVideoClosed() {
        }

        @Override
        public void onRewardedVideoCompleted() {
        }
    };

    public FacebookRewardedVideoAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }

    /**
     * Touching the class literals forces the SDK's rewarded-video classes to resolve; if the
     * library is absent, a linkage Error is thrown and the adapter reports itself unavailable.
     * Devices below API level 15 are then refused.
     */
    public static boolean initSDK(Context context) {
        try {
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error e) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdLog.infoWithTag("FacebookRewardAdapter", "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    @Override
    public void configureCache() {
        adPlacement.setRewardLoadConfig(3600, 2, 1);
    }

    @Override
    public void loadAd() {
        // With no placement id the load fails immediately, before any SDK object exists.
        if (adPlacement.getPlacementIds().length <= 0) {
            AdLog.errorWithTag("FacebookRewardAdapter", "Facebook reward Adapter onLoad() must have plamentId");
            notifyLoadFailed(AcbAdErrors.fromCode(15));
            return;
        }
        AdLog.debugWithTag("FacebookRewardAdapter", "facebook reward adapter on loading");
        this.rewardedVideoAd = new RewardedVideoAd(this.adContext, adPlacement.getPlacementIds()[0]);
        this.rewardedVideoAd.setAdListener(this.rewardedVideoListener);
        // In debug builds the second placement id, when present, is registered with AdSettings as
        // a test device.
        if (AdLog.isDebugBuild() && adPlacement.getPlacementIds().length > 1) {
            AdSettings.addTestDevice(adPlacement.getPlacementIds()[1]);
        }
        // Created before loadAd starts, because onAdLoaded posts to it.
        this.handler = new Handler();
        try {
            this.rewardedVideoAd.loadAd();
        } catch (Exception | Error e) {
            notifyLoadFailed(AcbAdErrors.fromCodeAndMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
        }
    }

    @Override
    public void cancel() {
        AdLog.debugWithTag("FacebookRewardAdapter", "facebook reward adapter cancelled");
        // The pending SDK request is destroyed before the base class cancels, and only while it
        // has not been handed to a wrapper.
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.destroy();
        }
        super.cancel();
    }
}
