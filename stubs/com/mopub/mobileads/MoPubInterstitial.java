// Stand-in for the MoPub SDK's MoPubInterstitial (com.mopub.mobileads), which no registry serves: no ad server, so the ad shown is an empty full-screen MoPubActivity.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import standin.FullScreenAdActivity;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String adUnitId;
    /**
     * Keywords are only stored and never used here, while the MoPub SDK sends them with its ad
     * request for targeting.
     */
    private String keywords;
    private InterstitialAdListener interstitialAdListener;
    private boolean ready;
    private boolean destroyed;

    public MoPubInterstitial(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.interstitialAdListener = listener;
    }

    // The result comes later on the main thread; a unit without an id gets no ad (no fill).
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener set, this load does nothing and isReady stays false, whereas
                // the MoPub SDK loads whether or not a listener is set.
                if (destroyed || interstitialAdListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    interstitialAdListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                    return;
                }
                ready = true;
                interstitialAdListener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    // An interstitial is shown once, in its own activity.
    public boolean show() {
        if (!isReady()) {
            return false;
        }
        ready = false;
        FullScreenAdActivity.start(context, MoPubActivity.class, new FullScreenAdActivity.Events() {
            @Override
            public void onShown() {
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialShown(MoPubInterstitial.this);
                }
            }

            @Override
            public void onClicked() {
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialClicked(MoPubInterstitial.this);
                }
            }

            @Override
            public void onClosed() {
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        interstitialAdListener = null;
    }
}
