/*
 * Loads interstitial ads for one placement in one of two ways: through a PublisherInterstitialAd,
 * or by handing the work to vendor adapters listed under mediatedVendor in the placement config.
 * load picks the mode. A direct request is built and started on the main thread through
 * mainHandler. On success the SDK object is wrapped in a DfpInterstitialAd, its loading listener
 * is removed and the field is cleared, so the ad owns the object. Failures from the SDK, from the
 * load call and from missing ids reach the base class through notifyFailed.
 */
package net.vallara.ads.adadapter.DfpInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsManager;
import net.vallara.ads.adadapter.admob.AdMobInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.MapValues;

public class DfpInterstitialAdapter extends AcbInterstitialAdapter {

    private final static String TAG = DfpInterstitialAdapter.class.getSimpleName();
    /**
     * True whenever the config lists at least one mediated vendor. load then delegates and never
     * makes a direct request.
     */
    private boolean isMediatedVendor;
    /**
     * Adapters built from the mediatedVendor entries that could be created, in config order.
     */
    private List<VendorAdapter> mediatedAdapters;
    /**
     * The ad of the request in flight. It is set and cleared only on the main thread, and it is
     * cleared once handed to a DfpInterstitialAd or on release.
     */
    private PublisherInterstitialAd interstitialAd;

    public DfpInterstitialAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
        setupMediatedAdapters(context, placement);
    }


    /**
     * Copies each mediatedVendor entry, sets mediateVendor to DFP and appends this placement's
     * first id to a fresh copy of the entry's ids. For example, ids [x] on a placement with ids
     * [p] becomes [x, p]. An entry without an ids list, or a placement with no ids, makes this
     * throw from the constructor.
     */
    private void setupMediatedAdapters(Context context, AcbAdPlacement config) {
        List<VendorAdapter> mediatedAdapters = new ArrayList<>();
        List<Map> vendorConfigList = (List) MapValues.getList(config.getConfigMap(), "mediatedVendor");
        if (vendorConfigList != null && vendorConfigList.size() > 0) {
            this.isMediatedVendor = true;
            for (int i = 0; i < vendorConfigList.size(); i++) {
                Map vendorConfig = new HashMap(vendorConfigList.get(i));
                vendorConfig.put("mediateVendor", "DFP");
                vendorConfig.put("ids", new ArrayList((List) vendorConfig.get("ids")));
                ((List) vendorConfig.get("ids")).add(config.getPlacementIds()[0]);

                // The derived placement keeps this placement's priority and order.
                AcbAdPlacement adCfg = AcbAdPlacement.create(vendorConfig, config.getPriority(), config.getOrder());
                VendorAdapter mAdapter = VendorAdapter.create(context, adCfg);
                if (mAdapter != null) {
                    // Each mediated adapter's outcome is forwarded through this adapter's notify
                    // methods. Any result with an error, or with no ads, is sent as a failure.
                    mAdapter.setListener(new VendorAdapter.AdapterListener() {
                        @Override
                        public void onCompleted(VendorAdapter adapter, List<AcbAd> medAds, ErrorInfo error) {
                            if (medAds != null && error == null) {
                                // 加载成功
                                DfpInterstitialAdapter.this.notifyLoaded(medAds);
                            } else {
                                // 加载失败
                                DfpInterstitialAdapter.this.notifyFailed(error);
                            }
                        }
                    });
                    mediatedAdapters.add(mAdapter);
                } else {
                    AdLog.errorWithTag(TAG, adCfg.getName() + " create failed!");
                }
            }
        } else {
            isMediatedVendor = false;
        }
        AdLog.errorWithTag(TAG, "isMediatedVendorAdapter: " + isMediatedVendor);
        // Kept non-null even when empty, so load and release can use the list directly.
        this.mediatedAdapters = mediatedAdapters;
    }

    private void requestAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                interstitialAd = new PublisherInterstitialAd(context);
                interstitialAd.setAdUnitId(placement.getPlacementIds()[0]);

                interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(final int i) {
                        super.onAdFailedToLoad(i);
                        // Reposting puts the failure notice behind any work already queued on the
                        // main thread. The error carries the placement name as its label.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyFailed(AcbAdErrors.create(placement.getName(), i));
                            }
                        });

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null field means release ran before the load finished. The
                                // success is then reported as a failure and no ad is created.
                                if (interstitialAd != null) {
                                    List<AcbAd> medAds = new ArrayList<>();
                                    medAds.add(new DfpInterstitialAd(placement, interstitialAd));
                                    // The loading listener is removed before the handoff. Later
                                    // SDK events then go only to the listener that
                                    // DfpInterstitialAd sets in show.
                                    interstitialAd.setAdListener(null);
                                    interstitialAd = null;
                                    notifyLoaded(medAds);
                                } else {
                                    notifyFailed(AcbAdErrors.create(0, "publisherInterstitialAd is null"));
                                }
                            }
                        });
                    }
                });

                final PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

                // Request non-personalized ads when personalization is not allowed
                if (!AcbAdsManager.getInstance().isPersonalizedAdsAllowed()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("npa", "1");
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                }

                if (!TextUtils.isEmpty(placement.getContentUrl())) {
                    adRequestBuilder.setContentUrl(placement.getContentUrl());
                }

                // In debug builds the second placement id is used as a test device id
                if (AdLog.isDebugBuild() && placement.getPlacementIds().length > 1) {
                    String deviceId = placement.getPlacementIds()[1];
                    if (!TextUtils.isEmpty(deviceId)) {
                        // Both a fixed test device and the configured one are registered. Nothing
                        // is added when the second id is empty or when this is not a debug build.
                        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice(deviceId);
                    }
                }

                try {
                    // Only the load call sits inside this try; a throwable from it is reported as
                    // code 9.
                    interstitialAd.loadAd(adRequestBuilder.build());
                } catch (Exception | Error e) {
                    notifyFailed(AcbAdErrors.create(9, e.toString()));
                }


            }
        });
    }

    /**
     * Returns true when the API level is at least ICE_CREAM_SANDWICH and both SDK classes load.
     * Any Error while resolving them, such as NoClassDefFoundError, gives false.
     */
    public static boolean initSDK(Context applicationContext) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! DFPBanner support version is "
                    + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        } else {
            try {
                PublisherInterstitialAd.class.getName();
                PublisherAdRequest.class.getName();

                result = true;
            } catch (Error e) {

            }
        }
        return result;
    }

    public static void initializeSDK(Application application, Runnable completion) {
        AdMobInitializer.initialize(application, completion, initHandler);
    }

    @Override
    protected boolean isInitialized() {
        // Readiness is shared with DfpBannerAdapter through AdMobInitializer.
        return AdMobInitializer.isInitialized();
    }

    @Override
    public void configure() {
        placement.setCacheConfig(3600, 100, 5);
    }

    @Override
    public void load() {
        String[] ids = placement.getPlacementIds();

        if (ids.length <= 0) {
            AdLog.errorWithTag(TAG, DfpInterstitialAdapter.this.getClass().getSimpleName() + " Adapter onLoad() must have plamentId");
            notifyFailed(AcbAdErrors.create(15));
            return;
        }

        if (isMediatedVendor) {
            if (mediatedAdapters.size() > 0) {
                VendorAdapter mediatedAdapter = mediatedAdapters.get(0);
                mediatedAdapter.load();
            } else {
                notifyFailed(AcbAdErrors.create(17));
            }
            return;
        } else {
            requestAd();
        }

    }

    @Override
    public void release() {

        // Every mediated adapter is released, including any that were never loaded.
        for (int i = 0; i < mediatedAdapters.size(); i++) {
            VendorAdapter mediatedAdapter = mediatedAdapters.get(i);
            mediatedAdapter.release();
        }

        // The cleanup is posted, so it runs after any queued load callbacks. It affects only a
        // request still in flight, because a delivered ad has already cleared the field.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (interstitialAd != null) {
                    interstitialAd.setAdListener(null);
                    interstitialAd = null;
                }
            }
        });
        super.release();
    }
}
