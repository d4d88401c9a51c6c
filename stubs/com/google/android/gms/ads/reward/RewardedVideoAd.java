// Stand-in for Google Mobile Ads' RewardedVideoAd (play-services-ads 15), which no registry serves: a load is answered on the main looper; a shown ad has no video to play, so it ends and rewards at once.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private Object request;
    private boolean loaded;
    private boolean showing;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        load(adUnitId, request);
    }

    public void loadAd(String adUnitId, PublisherAdRequest request) {
        load(adUnitId, request);
    }

    // An empty ad unit id fails; otherwise the ad is ready to show.
    private void load(final String adUnitId, Object request) {
        this.adUnitId = adUnitId;
        this.request = request;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    if (listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    // A loaded ad shows once.
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem() {
                    });
                }
            }
        });
    }

    // The user clicks the shown ad, which leaves the app.
    public void click() {
        if (showing && listener != null) {
            listener.onRewardedVideoAdLeftApplication();
        }
    }

    // The user closes the shown ad.
    public void close() {
        if (showing) {
            showing = false;
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }
    }

    public void destroy(Context context) {
        loaded = false;
        showing = false;
    }
}
