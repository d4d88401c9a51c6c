// Stand-in for Google Mobile Ads' NativeAdView (play-services-ads 15), which no registry serves: the ad's views report clicks to the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Each asset view is given a click listener that calls performClick on the set native ad; a
 * replaced asset view loses its listener, and no listener is set while no ad is set.
 */
public abstract class NativeAdView extends FrameLayout {

    private final Map<String, View> assetViews = new HashMap<>();
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    void setAssetView(String asset, View view) {
        View old = assetViews.remove(asset);
        if (old != null) {
            old.setOnClickListener(null);
        }
        if (view != null) {
            assetViews.put(asset, view);
        }
        registerClicks();
    }

    public void setHeadlineView(View view) {
        setAssetView("headline", view);
    }

    public void setBodyView(View view) {
        setAssetView("body", view);
    }

    public void setCallToActionView(View view) {
        setAssetView("callToAction", view);
    }

    public void setImageView(View view) {
        setAssetView("image", view);
    }

    public void setMediaView(MediaView view) {
        setAssetView("media", view);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        registerClicks();
    }

    private void registerClicks() {
        for (View view : assetViews.values()) {
            view.setOnClickListener(nativeAd == null ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeAd.performClick();
                }
            });
        }
    }
}
