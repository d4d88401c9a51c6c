// Stand-in for Google Mobile Ads' NativeAd (play-services-ads 15), which no registry serves: a click on the ad's views goes to the loader's AdListener.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAd {

    public static abstract class Image {
        public abstract Uri getUri();
    }

    private final VideoController videoController = new VideoController();
    private AdListener adListener;

    protected NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public CharSequence getHeadline() {
        return null;
    }

    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public CharSequence getBody() {
        return null;
    }

    public CharSequence getCallToAction() {
        return null;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    // The user clicks one of the ad's views (see NativeAdView), which leaves the app.
    void performClick() {
        if (adListener != null) {
            adListener.onAdClicked();
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
        }
    }

    public void destroy() {
        adListener = null;
    }
}
