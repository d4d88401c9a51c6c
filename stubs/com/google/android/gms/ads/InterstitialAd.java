// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads 15), which no registry serves: a load is answered on the main looper, nothing is fetched or drawn.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdRequest request;
    private AdListener adListener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // An empty ad unit id fails; otherwise the ad is ready to show.
    public void loadAd(AdRequest request) {
        this.request = request;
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
