// Stand-in for Google Mobile Ads' NativeContentAd (play-services-ads 15), which no registry serves: an ad without content.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public NativeContentAd(AdListener adListener) {
        super(adListener);
    }

    public NativeAd.Image getLogo() {
        return null;
    }
}
