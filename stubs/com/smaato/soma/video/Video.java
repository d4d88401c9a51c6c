// Stand-in for the Smaato SOMA SDK's Video (com.smaato.soma.video), which no registry serves: the VAST ad is received like a banner (no video in it) and shown in an empty full-screen VASTAdActivity.
package com.smaato.soma.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdSettings;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;

public class Video {
    private final Context context;
    private final BannerView bannerView;
    private VASTAdListener vastAdListener;
    private boolean autoCloseDisabled;
    private boolean ready;

    public Video(Context context) {
        this.context = context;
        this.bannerView = new BannerView(context);
        bannerView.addAdListener(new AdListenerInterface() {
            @Override
            public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receivedBanner) {
                if (vastAdListener == null) {
                    return;
                }
                if (receivedBanner.getStatus() == BannerStatus.ERROR) {
                    vastAdListener.onFailedToLoadAd();
                } else {
                    ready = true;
                    vastAdListener.onReadyToShow();
                }
            }
        });
    }

    public void setVastAdListener(VASTAdListener vastAdListener) {
        this.vastAdListener = vastAdListener;
    }

    public AdSettings getAdSettings() {
        return bannerView.getAdSettings();
    }

    // With auto close the player closes when the video ends; there is no video here to end.
    public void disableAutoClose(boolean autoCloseDisabled) {
        this.autoCloseDisabled = autoCloseDisabled;
    }

    public void asyncLoadNewBanner() {
        bannerView.asyncLoadNewBanner();
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        VASTAdActivity.pendingListener = vastAdListener;
        Intent intent = new Intent(context, VASTAdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void destroy() {
        ready = false;
        vastAdListener = null;
        bannerView.destroy();
    }
}
