// Stand-in for the Smaato SOMA SDK's BaseView (com.smaato.soma), which no registry serves: no ad server, so a received banner has no creative inside.
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.ArrayList;
import java.util.List;

public class BaseView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSettings adSettings = new AdSettings();
    private final List<AdListenerInterface> adListeners = new ArrayList<>();
    private final AdDownloaderInterface adDownloader = new AdDownloaderInterface() {
    };
    private BannerStateListener bannerStateListener;
    /**
     * This flag is only stored and no banner is ever reloaded, whereas the SOMA SDK reloads
     * banners on a timer while auto-reload is on.
     */
    private boolean autoReloadEnabled = true;
    private boolean destroyed;

    public BaseView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void addAdListener(AdListenerInterface listener) {
        adListeners.add(listener);
    }

    public boolean removeAdListener(AdListenerInterface listener) {
        return adListeners.remove(listener);
    }

    public void setAutoReloadEnabled(boolean autoReloadEnabled) {
        this.autoReloadEnabled = autoReloadEnabled;
    }

    public void setBannerStateListener(BannerStateListener bannerStateListener) {
        this.bannerStateListener = bannerStateListener;
    }

    // The banner arrives later on the main thread; a click on it opens its landing page.
    public void asyncLoadNewBanner() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                final BannerStatus status = adSettings.hasAdFor() ? BannerStatus.SUCCESS : BannerStatus.ERROR;
                if (status == BannerStatus.SUCCESS) {
                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click only tells the state listener and opens no landing page,
                            // whereas the SOMA SDK opens the banner's landing page after this
                            // callback.
                            if (bannerStateListener != null) {
                                bannerStateListener.onWillOpenLandingPage(BaseView.this);
                            }
                        }
                    });
                }
                ReceivedBannerInterface receivedBanner = new ReceivedBannerInterface() {
                    @Override
                    public BannerStatus getStatus() {
                        return status;
                    }
                };
                for (AdListenerInterface listener : new ArrayList<>(adListeners)) {
                    listener.onReceiveAd(adDownloader, receivedBanner);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListeners.clear();
        bannerStateListener = null;
        setOnClickListener(null);
        removeAllViews();
    }
}
