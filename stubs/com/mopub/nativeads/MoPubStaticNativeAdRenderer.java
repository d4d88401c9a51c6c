// Stand-in for the MoPub SDK's MoPubStaticNativeAdRenderer (com.mopub.nativeads), which no registry serves: keeps the ViewBinder it renders with.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
