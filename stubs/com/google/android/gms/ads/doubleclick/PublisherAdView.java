// Stand-in for Google Mobile Ads' PublisherAdView (Ad Manager banner, play-services-ads 15), which no registry serves: a load is answered on the main looper, the banner stays empty and reports its clicks.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private PublisherAdRequest request;
    private AdListener adListener;
    private boolean loaded;

    public PublisherAdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                    adListener.onAdLeftApplication();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // The banner takes the first size.
    public void setAdSizes(AdSize... adSizes) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSizes[0].getWidth() * density));
        setMinimumHeight(Math.round(adSizes[0].getHeight() * density));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // An empty ad unit id fails; otherwise the banner is loaded.
    public void loadAd(PublisherAdRequest request) {
        this.request = request;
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

    public void destroy() {
        loaded = false;
        adListener = null;
    }
}
