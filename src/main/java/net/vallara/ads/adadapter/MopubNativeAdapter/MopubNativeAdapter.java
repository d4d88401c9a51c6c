/*
 * Loads one MoPub native ad per request and wraps it in a MopubNativeAd. onLoad checks the
 * placement ids, then on the main thread builds a MoPubNative for the first id, registers a static
 * renderer and sends a request for title, text, main image, call to action and icon, adding
 * keywords when there are any. The SDK's network listener turns a static native ad into
 * onAdsLoaded and anything else into onLoadFailed. releaseResources queues destruction of the
 * MoPubNative on the main thread.
 */
package net.vallara.ads.adadapter.MopubNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.vallara.ads.adadapter.mopub.MopubInitializer;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbKeywordUtils;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;

public class MopubNativeAdapter extends VendorAdapter {
    /**
     * Replaced on each onLoad on the main thread, and destroyed then nulled by releaseResources.
     */
    private MoPubNative moPubNative;

    public MopubNativeAdapter(Context context, AcbAdPlacement adPlacement) {
        super(context, adPlacement);
    }

    /**
     * Only checks the platform level: false below API 16 (JELLY_BEAN), true otherwise.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable completeHandler) {
        // The app id is looked up under adAdapter, mopubnative, appid and passed to the same
        // MopubInitializer that the interstitial adapter uses.
        String appId = AdsConfig.getString("", new String[]{"adAdapter", "mopubnative", "appid"});
        MopubInitializer.initialize(appId, application, completeHandler);
    }

    @Override
    protected boolean isSdkInitialized() {
        return MopubInitializer.isInitialized();
    }

    @Override
    public void configureCache() {
        this.vendorConfig.setCacheParams(3600, 4, 1);
    }

    @Override
    public void onLoad() {
        // Fails at once when there is no placement id, since the request below uses index 0.
        if (this.vendorConfig.getPlacementIds().length <= 0) {
            AdLog.error("Mopub adapter must have PlamentId");
            this.onLoadFailed(AcbAdErrors.create(15));
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // The work runs through a new Handler on the main looper, so onLoad returns
                    // before the SDK object exists.
                    try {
                        MopubNativeAdapter.this.moPubNative = new MoPubNative(MopubNativeAdapter.this.context, MopubNativeAdapter.this.vendorConfig.getPlacementIds()[0], new MoPubNative.MoPubNativeNetworkListener() {
                            @Override
                            public void onNativeLoad(NativeAd nativeAd) {
                                MopubNativeAd acbAd;
                                List acbNativeAds;
                                // Only a StaticNativeAd is accepted, since MopubNativeAd reads its
                                // data and binds through one; a null ad or any other kind fails
                                // the load.
                                if (nativeAd != null && nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {
                                    AdLog.debugWithTag("MopubAdapter_TAG", "mopub nativead load success");
                                    acbAd = new MopubNativeAd(MopubNativeAdapter.this.vendorConfig, MopubNativeAdapter.this.context, nativeAd);
                                    acbNativeAds = new ArrayList();
                                    acbNativeAds.add(acbAd);
                                    MopubNativeAdapter.this.onAdsLoaded(acbNativeAds);
                                } else {
                                    AdLog.debug("onLoad().onNativeLoad() nativeAd null");
                                    MopubNativeAdapter.this.onLoadFailed(AcbAdErrors.createWithMessage(0, "Expected StaticNativeAd but is not"));
                                }

                            }

                            @Override
                            public void onNativeFail(NativeErrorCode errorCode) {
                                MopubNativeAdapter.this.onLoadFailed(AcbAdErrors.createVendorError(MopubNativeAdapter.this.vendorConfig.getVendorName(), errorCode.toString()));
                            }
                        });
                    } catch (Throwable e) {
                        // A failure to construct MoPubNative is reported, and the return skips the
                        // request setup, which would otherwise run against a null or earlier
                        // moPubNative.
                        MopubNativeAdapter.this.onLoadFailed(AcbAdErrors.createWithMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                        return;
                    }

                    EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.MAIN_IMAGE, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, RequestParameters.NativeAdAsset.ICON_IMAGE);
                    RequestParameters.Builder builder = (new RequestParameters.Builder()).desiredAssets(desiredAssets);
                    // Keywords come from AcbKeywordUtils for this placement name and are set only
                    // when non-empty.
                    String keyword = AcbKeywordUtils.getKeywords(MopubNativeAdapter.this.vendorConfig.getPlacementName());
                    if (!TextUtils.isEmpty(keyword)) {
                        AdLog.infoWithTag("MopubNative", "keywords" + keyword);
                        builder.keywords(keyword);
                    }

                    RequestParameters requestParameters = builder.build();
                    // The static renderer, built from a ViewBinder given 0 as its layout id, is
                    // registered before makeRequest is called.
                    ViewBinder viewBinder = (new ViewBinder.Builder(0)).build();
                    MoPubStaticNativeAdRenderer staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                    MopubNativeAdapter.this.moPubNative.registerAdRenderer(staticNativeAdRenderer);
                    // Exceptions from the request itself are reported the same way as construction
                    // failures, though only Exception is caught here, not every Throwable.
                    try {
                        MopubNativeAdapter.this.moPubNative.makeRequest(requestParameters);
                    } catch (Exception e) {
                        MopubNativeAdapter.this.onLoadFailed(AcbAdErrors.createWithMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                    }

                }
            });
        }
    }

    @Override
    public void releaseResources() {
        // Base release runs first; the MoPubNative is destroyed later on the main looper, after
        // any onLoad runnable posted there earlier.
        super.releaseResources();
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // The null check covers a release without any load and a release repeated after
                // the field was cleared.
                if (MopubNativeAdapter.this.moPubNative != null) {
                    MopubNativeAdapter.this.moPubNative.destroy();
                    MopubNativeAdapter.this.moPubNative = null;
                }

            }
        });
    }
}
