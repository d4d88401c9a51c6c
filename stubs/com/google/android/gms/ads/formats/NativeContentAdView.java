// Stand-in for Google Mobile Ads' NativeContentAdView (play-services-ads 15), which no registry serves.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public final class NativeContentAdView extends NativeAdView {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        setAssetView("logo", view);
    }
}
