// Stand-in for Google Mobile Ads' RewardedVideoAd (play-services-ads 15), which no registry serves: a load is answered on the main looper; a shown ad has no video to play, so it ends and rewards at once.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd extends FullScreenAd {

    private RewardedVideoAdListener listener;

    // What the ad reports goes to the rewarded video listener.
    public RewardedVideoAd() {
        adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem() {
                    });
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (listener != null) {
                    listener.onRewardedVideoAdLeftApplication();
                }
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onRewardedVideoAdClosed();
                }
            }
        };
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        load(adUnitId);
    }

    public void loadAd(String adUnitId, PublisherAdRequest request) {
        load(adUnitId);
    }

    public void destroy(Context context) {
        loaded = false;
        showing = false;
    }
}
