// Stand-in for Google Mobile Ads' PublisherInterstitialAd (Ad Manager, play-services-ads 15), which no registry serves: a load is answered on the main looper, nothing is fetched or drawn.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public final class PublisherInterstitialAd extends InterstitialAd {

    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    public void loadAd(PublisherAdRequest request) {
        // The request is ignored here, unlike the SDK, which sends it with the load.
        load(getAdUnitId());
    }
}
