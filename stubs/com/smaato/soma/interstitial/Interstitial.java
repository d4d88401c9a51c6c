// Stand-in for the Smaato SOMA SDK's Interstitial (com.smaato.soma.interstitial), which no registry serves: the ad is received like a banner and shown in an empty full-screen InterstitialActivity.
package com.smaato.soma.interstitial;

import android.content.Context;

import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdSettings;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;

import standin.FullScreenAdActivity;

/**
 * Loads through a BannerView and, after each successful load, shows one FullScreenAdActivity of
 * the given class, reporting its show, click and close to the listener held at show time.
 */
public class Interstitial {
    private final Context context;
    private final Class<? extends FullScreenAdActivity> activityClass;
    private final BannerView bannerView;
    private InterstitialAdListener interstitialAdListener;
    private boolean ready;

    public Interstitial(Context context) {
        this(context, InterstitialActivity.class);
    }

    // The ad shows in the given activity.
    protected Interstitial(Context context, Class<? extends FullScreenAdActivity> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
        this.bannerView = new BannerView(context);
        bannerView.addAdListener(new AdListenerInterface() {
            @Override
            public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receivedBanner) {
                if (interstitialAdListener == null) {
                    return;
                }
                if (receivedBanner.getStatus() == BannerStatus.ERROR) {
                    interstitialAdListener.onFailedToLoadAd();
                } else {
                    ready = true;
                    interstitialAdListener.onReadyToShow();
                }
            }
        });
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }

    public AdSettings getAdSettings() {
        return bannerView.getAdSettings();
    }

    public void asyncLoadNewBanner() {
        bannerView.asyncLoadNewBanner();
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        final InterstitialAdListener listener = interstitialAdListener;
        // The activity shows no creative, unlike Smaato's SDK, which displays the received ad
        // here.
        FullScreenAdActivity.start(context, activityClass, listener == null ? null : new FullScreenAdActivity.Events() {
            @Override
            public void onShown() {
                listener.onWillShow();
            }

            @Override
            public void onClicked() {
                listener.onWillOpenLandingPage();
            }

            @Override
            public void onClosed() {
                listener.onWillClose();
            }
        });
    }

    public void destroy() {
        ready = false;
        interstitialAdListener = null;
        bannerView.destroy();
    }
}
