// Stand-in for Google Mobile Ads' NativeAppInstallAd (play-services-ads 15), which no registry serves: an ad without content.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    private final VideoController videoController = new VideoController();

    public NativeAppInstallAd(AdListener adListener) {
        super(adListener);
    }

    public CharSequence getHeadline() {
        return null;
    }

    public List<NativeAd.Image> getImages() {
        return new ArrayList<>();
    }

    public CharSequence getBody() {
        return null;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public CharSequence getCallToAction() {
        return null;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
