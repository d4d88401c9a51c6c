// Stand-in for the MoPub SDK's NativeAd (com.mopub.nativeads), which no registry serves: wraps the ad of one ad unit and passes its impression and click on.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

/**
 * Passes impression and click events from its BaseNativeAd to the listener until destroy, which
 * destroys the base ad once and drops the listener.
 */
public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final Context context;
    private final String adUnitId;
    private final BaseNativeAd baseNativeAd;
    private final MoPubStaticNativeAdRenderer renderer;
    private MoPubNativeEventListener moPubNativeEventListener;
    private boolean destroyed;

    public NativeAd(Context context, String adUnitId, BaseNativeAd baseNativeAd, MoPubStaticNativeAdRenderer renderer) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.baseNativeAd = baseNativeAd;
        this.renderer = renderer;
        baseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                if (moPubNativeEventListener != null && !destroyed) {
                    moPubNativeEventListener.onImpression(null);
                }
            }

            @Override
            public void onAdClicked() {
                if (moPubNativeEventListener != null && !destroyed) {
                    moPubNativeEventListener.onClick(null);
                }
            }
        });
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.moPubNativeEventListener = listener;
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        baseNativeAd.destroy();
        moPubNativeEventListener = null;
    }
}
