/*
 * Loads a single Facebook native ad for a placement and delivers it to the framework wrapped as a
 * FacebookNativeAd. loadAd creates a NativeAd from the first placement id, installs a listener,
 * creates a Handler on the calling thread and starts the request. A success is posted to that
 * handler, where the ad is wrapped and passed to notifyAdsLoaded. SDK errors and anything thrown
 * by loadAd end in notifyLoadFailed. The nativeAd field holds only the request in flight: it is
 * cleared once the wrapper takes the ad over, so cancel() destroys only an unfinished load.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbNativeAdapter;
import net.vallara.ads.common.concurrent.AdLog;

public class FacebookNativeAdapter extends AcbNativeAdapter {
    /**
     * Created in loadAd on the calling thread so that onAdLoaded can post its work back to that
     * thread's looper.
     */
    private Handler handler;
    /**
     * The in-flight SDK ad. It is null before the first load and again after a successful
     * delivery.
     */
    private NativeAd nativeAd;
    private String logTag = "AcbLog.FacebookAdapter";
    private String primaryViewOption = "IMAGEVIEW";

    public FacebookNativeAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
        // A missing or empty config value becomes MEDIAVIEW, so FacebookNativeAd never receives
        // null from here.
        primaryViewOption = (String) placement.getConfigMap().get("primaryViewOption");
        if (TextUtils.isEmpty(primaryViewOption)) {
            primaryViewOption = "MEDIAVIEW";
        }
        AdLog.debug(primaryViewOption);
    }

    /**
     * Refuses devices below API level ICE_CREAM_SANDWICH_MR1 (15) and accepts every other device.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }
        return true;
    }

    @Override
    public void configureCache() {
        adPlacement.setLoadConfig(3600, 100, 5, 30);
    }

    @Override
    public void loadAd() {
        // Without any placement id the load fails at once and no SDK object is created.
        if (adPlacement.getPlacementIds().length <= 0) {
            AdLog.error("Facebook Adapter onLoad() must have plamentId");
            notifyLoadFailed(AcbAdErrors.fromCode(15));
            return;
        }
        AcbNativeAdapter.AdContextWrapper contextWrapper = new AcbNativeAdapter.AdContextWrapper(adContext);
        this.nativeAd = new NativeAd(contextWrapper, adPlacement.getPlacementIds()[0]);
        this.nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(final Ad ad) {
                // The SDK callback is re-posted so that wrapping and notifyAdsLoaded run on the
                // thread that started the load.
                FacebookNativeAdapter.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AdLog.isDebugBuild()) {
                            AdLog.infoWithTag(FacebookNativeAdapter.this.logTag, "onAdLoaded(), ad = " + String.valueOf(ad));
                        }
                        // A null ad, or a field already cleared by an earlier success, is reported
                        // as a failure instead of delivering an empty list.
                        if (ad == null || FacebookNativeAdapter.this.nativeAd == null) {
                            AdLog.infoWithTag(FacebookNativeAdapter.this.logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                            FacebookNativeAdapter.this.notifyLoadFailed(AcbAdErrors.fromCode(20));
                            return;
                        }
                        AdLog.infoWithTag(FacebookNativeAdapter.this.logTag, "onAdLoaded(), Load Success, Facebook!");
                        FacebookNativeAd facebookNativeAd = new FacebookNativeAd(FacebookNativeAdapter.this.adPlacement, FacebookNativeAdapter.this.nativeAd, FacebookNativeAdapter.this.primaryViewOption);
                        ArrayList nativeAds = new ArrayList<>();
                        nativeAds.add(facebookNativeAd);
                        // Clearing the field moves ownership to the wrapper, so a later cancel()
                        // cannot destroy an ad that has already been delivered.
                        FacebookNativeAdapter.this.nativeAd = null;
                        FacebookNativeAdapter.this.notifyAdsLoaded(nativeAds);
                    }
                });
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Errors are reported straight from the SDK callback and do not go through the
                // handler.
                FacebookNativeAdapter.this.notifyLoadFailed(AcbAdErrors.fromAdapterMessage("Facebook Native", error.getErrorMessage()));
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        });
        // In debug builds, a non-empty second placement id is registered with AdSettings as a test
        // device.
        if (AdLog.isDebugBuild() && adPlacement.getPlacementIds().length > 1 && !TextUtils.isEmpty(adPlacement.getPlacementIds()[1])) {
            AdSettings.addTestDevice(adPlacement.getPlacementIds()[1]);
        }
        // The handler must exist before loadAd starts, because onAdLoaded posts to it.
        this.handler = new Handler();
        try {
            boolean isPreCacheImage = adPlacement.isPreCacheImage();
            boolean isPreCacheVideo = adPlacement.isPreCacheVideo();
            AdLog.debugWithTag(this.logTag, "isPreCacheImage" + isPreCacheImage);
            AdLog.debugWithTag(this.logTag, "isPreCacheVideo" + isPreCacheVideo);
            // Enabling either pre-cache setting asks the SDK to cache all media; nothing is
            // pre-cached only when both settings are off.
            if (isPreCacheImage || isPreCacheVideo) {
                this.nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
            } else {
                this.nativeAd.loadAd(NativeAdBase.MediaCacheFlag.NONE);
            }
        } catch (Throwable exception) {
            notifyLoadFailed(AcbAdErrors.fromCodeAndMessage(9, "Unexpected exception " + (exception == null ? "exception=null" : Log.getStackTraceString(exception))));
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Destroys only a request still in flight; a delivered ad has already been detached from
        // this field.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
    }
}
