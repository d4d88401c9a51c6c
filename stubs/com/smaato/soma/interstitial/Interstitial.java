// Stand-in for the Smaato SOMA SDK's Interstitial (com.smaato.soma.interstitial), which no registry serves: the ad is received like a banner and shown in an empty full-screen InterstitialActivity.
package com.smaato.soma.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdSettings;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;

public class Interstitial {
    private final Context context;
    private final BannerView bannerView;
    private InterstitialAdListener interstitialAdListener;
    private boolean ready;

    public Interstitial(Context context) {
        this.context = context;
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
        InterstitialActivity.pendingListener = interstitialAdListener;
        Intent intent = new Intent(context, InterstitialActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void destroy() {
        ready = false;
        interstitialAdListener = null;
        bannerView.destroy();
    }
}
