// Not a Google class: what the stand-ins for Google Mobile Ads' full-screen ads (InterstitialAd, PublisherInterstitialAd, RewardedVideoAd) share: a load is answered on the main looper, a loaded ad shows once; nothing is fetched or drawn.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class FullScreenAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    protected AdListener adListener;
    protected boolean loaded;
    protected boolean showing;

    // An empty ad unit id fails; otherwise the ad is ready to show.
    protected void load(final String adUnitId) {
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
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
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdImpression();
                }
            }
        });
    }

    // The user clicks the shown ad, which leaves the app.
    public void click() {
        if (showing && adListener != null) {
            adListener.onAdClicked();
            adListener.onAdLeftApplication();
        }
    }

    // The user closes the shown ad.
    public void close() {
        if (showing) {
            showing = false;
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }
}
