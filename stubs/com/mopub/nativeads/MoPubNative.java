// Stand-in for the MoPub SDK's MoPubNative (com.mopub.nativeads), which no registry serves: no ad server, so a request of an ad unit gets an ad without assets, and a unit without an id gets no fill.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private final String adUnitId;
    private MoPubNativeNetworkListener networkListener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener networkListener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.networkListener = networkListener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    // The result comes later on the main thread, unless the request is destroyed first.
    public void makeRequest(RequestParameters requestParameters) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    networkListener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                } else {
                    networkListener.onNativeLoad(new NativeAd(context, adUnitId, new StaticNativeAd(), renderer));
                }
            }
        });
    }

    public void destroy() {
        context = null;
        networkListener = null;
    }
}
