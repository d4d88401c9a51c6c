/*
 * Loads one Facebook banner for a placement and hands it to the base adapter as a
 * FacebookBannerAd. onLoad checks for a placement ID. Then, on the main thread, it maps the
 * configured express size to a Facebook size, builds an AdView with the first ID and starts the
 * load. The SDK listener reports failure or, on success, wraps the view. The adView field holds
 * the view only while a load is in flight and is cleared once the ad takes it, so onRelease
 * destroys only a view that was never delivered.
 */
package net.vallara.ads.adadapter.FacebookBannerAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AdPlacementFactory;
import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.common.concurrent.AdLog;

public class FacebookBannerAdapter extends AcbExpressAdapter {
    private AdView adView = null;

    private Handler handler;

    public FacebookBannerAdapter(Context context, AcbAdPlacement acbAdPlacement) {
        super(context, acbAdPlacement);
        handler = new Handler(Looper.getMainLooper());
    }

    public static boolean initSDK(final Context context) {
        // Only devices at API level 15 (ICE_CREAM_SANDWICH_MR1) or above pass this check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            return false;
        }
        return true;
    }


    @Override
    public void initDefaultConfig() {
        placement.setDefaultExpressConfig(3600, 20, 5, 30);
    }

    @Override
    public void onLoad() {

        // Fails with error code 15 before any view is created, because index 0 of the placement
        // IDs is read below.
        if (placement.getPlacementIds().length < 1) {
            AdLog.error("FacebookBanner Adapter onLoad() must have PlacementId");
            notifyLoadFailed(AcbAdErrors.fromCode(15));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPlacementFactory.AdSize size = ((ExpressVendorConfig) placement).getExpressSize();
                AdSize adSize = null;
                // Only two sizes are accepted: 300x250 maps to the rectangle and 320x50 to the
                // banner. Any other size, for example 320x100, fails with code 16 and creates no
                // view.
                if (size.getWidth() == 300 && size.getHeight() == 250) {
                    adSize = AdSize.RECTANGLE_HEIGHT_250;
                } else if (size.getWidth() == 320 && size.getHeight() == 50) {
                    adSize = AdSize.BANNER_HEIGHT_50;
                } else {
                    notifyLoadFailed(AcbAdErrors.fromCode(16));
                    return;
                }
                adView = new AdView(context, placement.getPlacementIds()[0], adSize);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError error) {
                        AdLog.debugWithTag(FacebookBannerAdapter.class.getName(),"adLoader onFailure : " + error.getErrorMessage());
                        notifyLoadFailed(AcbAdErrors.fromVendor("Facebook Banner", error.getErrorMessage()));
                    }
                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Success is posted back to the main thread, and the null check skips
                        // delivery if onRelease has already destroyed and cleared the view.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (adView != null) {
                                    List ads = new ArrayList<>();
                                    ads.add(new FacebookBannerAd(placement, adView));
                                    // Clearing the field before notifying passes the view to the
                                    // ad, so a later onRelease will not destroy a delivered
                                    // banner.
                                    adView = null;
                                    notifyAdsLoaded(ads);
                                }

                            }
                        });
                    }
                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                });

                // In debug builds the second placement ID, if present and non-empty, is registered
                // as a test device.
                if (AdLog.isDebugBuild() && placement.getPlacementIds().length > 1 && !TextUtils.isEmpty(placement.getPlacementIds()[1])) {
                    AdSettings.addTestDevice(placement.getPlacementIds()[1]);
                }

                // Any throwable from loadAd becomes error code 9 carrying its stack trace.
                try {
                    adView.loadAd();
                } catch (Throwable exception) {
                    notifyLoadFailed(AcbAdErrors.fromCodeWithMessage(9, "Unexpected exception " + ((exception != null) ? Log.getStackTraceString(exception) : "exception=null")));
                }
            }
        });
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Runs on the main thread after any pending load work, so it destroys a view still loading
        // but not one already handed to a FacebookBannerAd.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView.setAdListener(null);
                    adView = null;
                }
            }
        });
    }
}
