/*
 * Loads MoPub banners for a placement, either directly or through mediated vendor adapters. When
 * the placement properties contain a non-empty mediatedVendor list, the constructor builds one
 * VendorAdapter per entry and forwards its result. Otherwise load() creates a MoPubView on the
 * main thread, with autorefresh off and optional keywords, and loads it. When the view loads, it
 * is handed to a MopubBannerAd and the adapter drops its reference. destroy() destroys the
 * mediated adapters, then posts the cleanup of any banner view still held.
 */
package net.vallara.ads.adadapter.MopubBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.adadapter.mopub.MopubInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AcbKeywordUtils;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.MapValues;

public class MopubBannerAdapter extends AcbExpressAdapter {
    private static final String TAG = MopubBannerAdapter.class.getSimpleName();
    private MoPubView bannerView;

    private Handler mainHandler;
    /**
     * Set once in the constructor; it decides which path load() takes.
     */
    private boolean isMediatedVendor;
    private List<VendorAdapter> mediatedAdapters;

    private final static String[] requiredClassNames = {
            "com.mopub.mobileads.MoPubView",
            "com.mopub.volley.RequestQueue",
    };

    public MopubBannerAdapter(Context context, final AcbAdPlacement placement) {
        super(context, placement);
        mainHandler = new Handler(Looper.getMainLooper());
        createMediatedAdapters(context, placement);
    }

    /**
     * Each vendor map is changed in place: it is tagged with mediateVendor=MOPUB, and this
     * placement's first id is appended to its ids list. Vendors whose adapter cannot be created
     * are logged and skipped. For example, three entries with one failed creation leave two
     * adapters.
     */
    private void createMediatedAdapters(Context context, AcbAdPlacement placementConfig) {
        List<VendorAdapter> adapters = new ArrayList<>();
        List<Map<Object, Object>> mediateVendors = (List<Map<Object, Object>>) MapValues.getList
                (placementConfig.getProperties(), "mediatedVendor");
        if (mediateVendors != null && mediateVendors.size() > 0) {
            isMediatedVendor = true;
            for (int i = 0; i < mediateVendors.size(); i++) {
                Map<Object, Object> vendor = mediateVendors.get(i);
                vendor.put("mediateVendor", "MOPUB");
                List<String> placementIDs = (List<String>) vendor.get("ids");
                placementIDs.add(placementConfig.getPlacementIds()[0]);
                AcbAdPlacement config = AcbAdPlacement.create(vendor, placementConfig.getExtras(), placementConfig
                        .getTimeout());
                VendorAdapter adapter = VendorAdapter.create(context, config);
                if (adapter != null) {
                    adapter.setListener(new VendorAdapter.Listener() {
                        @Override
                        public void onResult(VendorAdapter adapter, List<AcbAd> ads, ErrorInfo error) {
                            // A result counts as success only when ads is non-null and error is
                            // null. Anything else is forwarded as a failure, possibly with a null
                            // error.
                            if (ads != null && error == null) {
                                MopubBannerAdapter.this.notifyLoaded(ads);
                            } else {
                                MopubBannerAdapter.this.notifyFailed(error);
                            }
                        }
                    });
                    adapters.add(adapter);
                } else {
                    AdLog.errorWithTag(TAG, config.getName() + " create failed!");
                }
            }
        } else {
            isMediatedVendor = false;
        }
        AdLog.errorWithTag(TAG, "isMediatedVendorAdapter: " + isMediatedVendor);
        mediatedAdapters = adapters;
    }

    /**
     * The first view gets keywords and a listener but is destroyed inside the try. A fresh view is
     * configured the same way and loaded. It receives its listener only after loadAd, at the end
     * of the runnable.
     */
    private void loadBannerAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                bannerView = new MoPubView(context);
                bannerView.setAdUnitId(placement.getPlacementIds()[0]);
                bannerView.setAutorefreshEnabled(false);
                String keywords = AcbKeywordUtils.toKeywords(placement.getExtras());
                if (!TextUtils.isEmpty(keywords)) {
                    AdLog.infoWithTag("MopubBanner", "keywords" + keywords);
                    bannerView.setKeywords(keywords);
                }
                bannerView.setBannerAdListener(createBannerAdListener());
                try {
                    bannerView.destroy();
                    bannerView = new MoPubView(context);
                    bannerView.setAdUnitId(placement.getPlacementIds()[0]);
                    bannerView.setAutorefreshEnabled(false);
                    if (!TextUtils.isEmpty(keywords)) {
                        AdLog.infoWithTag("MopubBanner", "keywords" + keywords);
                        bannerView.setKeywords(keywords);
                    }
                    bannerView.loadAd();

                } catch (Throwable e) {
                    MopubBannerAdapter.this.notifyFailed(AcbAdErrors.create(9,
                            "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))
                    ));
                }
                bannerView.setBannerAdListener(createBannerAdListener());
            }
        });
    }

    /**
     * Returns true only on JELLY_BEAN (API 16) or newer.
     */
    public static boolean initSDK(Context context) {
        boolean isSupported = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdLog.errorWithTag(TAG, "Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            isSupported = false;
        } else {
            isSupported = true;
        }

        return isSupported;
    }

    /**
     * Initialization is delegated to the shared MopubInitializer, using the app id from the
     * mopubbanner config entry; isInitialized reads the same initializer.
     */
    public static void initializeSDK(Application application, final Runnable success) {
        String appId = AdsConfig.getString("", "adAdapter", "mopubbanner", "appid");
        MopubInitializer.initialize(appId, application, success);
    }

    @Override
    protected boolean isInitialized() {
        return MopubInitializer.isInitialized();
    }

    @Override
    public void configure() {
        placement.setLoadSettings(60 * 60, 20, 5);
    }

    @Override
    public void load() {
        if (placement.getPlacementIds().length <= 0) {
            AdLog.errorWithTag(TAG, "onLoad() must have plamentId");
            notifyFailed(AcbAdErrors.create(15));
            return;
        }

        // Only the first mediated adapter is ever started. An empty list means every vendor failed
        // creation, which is reported as error 17.
        if (isMediatedVendor) {
            if (mediatedAdapters.size() > 0) {
                mediatedAdapters.get(0).startLoad();
            } else {
                notifyFailed(AcbAdErrors.create(17));
            }
        } else {
            loadBannerAd();
        }
    }

    @Override
    public void destroy() {
        // Mediated adapters are destroyed synchronously on the caller's thread. The banner view is
        // destroyed on the main thread.
        for (int i = 0; i < this.mediatedAdapters.size(); i++) {
            VendorAdapter mediatedAdapter = this.mediatedAdapters.get(i);
            mediatedAdapter.destroy();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null) {
                    bannerView.destroy();
                    bannerView.setBannerAdListener(null);
                    bannerView = null;
                }
            }
        });
        super.destroy();
    }

    protected MoPubView.BannerAdListener createBannerAdListener() {
        return new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView moPubView) {
                // The view is wrapped and the field cleared, so that destroy() no longer destroys
                // a view now owned by the ad. If destroy() has already cleared the field, the load
                // is reported as cancelled with error 0.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerView != null) {
                            List<AcbAd> ads = new ArrayList<AcbAd>();
                            ads.add(new MopubBannerAd(placement, bannerView));
                            MopubBannerAdapter.this.bannerView = null;
                            notifyLoaded(ads);
                        } else {
                            notifyFailed(AcbAdErrors.create(0, "Already cancelled, MoPubView is null"));
                        }
                    }
                });
            }

            @Override
            public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                // The failure is reported with the placement name and the MoPub error code's
                // string form.
                MopubBannerAdapter.this.notifyFailed(AcbAdErrors.create(placement.getName(), moPubErrorCode.toString()));
            }

            @Override
            public void onBannerClicked(MoPubView moPubView) {
            }

            @Override
            public void onBannerExpanded(MoPubView moPubView) {
            }

            @Override
            public void onBannerCollapsed(MoPubView moPubView) {
            }
        };
    }
}
