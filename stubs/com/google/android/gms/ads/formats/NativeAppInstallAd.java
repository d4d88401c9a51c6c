// Stand-in for Google Mobile Ads' NativeAppInstallAd (play-services-ads 15), which no registry serves: an ad without content.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAppInstallAd(AdListener adListener) {
        super(adListener);
    }

    public NativeAd.Image getIcon() {
        return null;
    }
}
