// Stand-in for Google Mobile Ads' NativeContentAd (play-services-ads 15), which no registry serves: an ad without content.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

public class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    private final VideoController videoController = new VideoController();

    public NativeContentAd(AdListener adListener) {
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

    public NativeAd.Image getLogo() {
        return null;
    }

    public CharSequence getCallToAction() {
        return null;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
