/*
 * Loads MoPub interstitials for a placement along one of two paths chosen once in the constructor.
 * When the placement config lists mediated vendors, each is turned into a child VendorAdapter
 * whose load result is relayed to this adapter's onAdsLoaded or onLoadFailed, and onLoad starts
 * only the first child. Otherwise onLoad posts work to the handler that builds a MoPubInterstitial
 * for the first placement id and, on success, hands it to a new MopubInterstitialAd.
 * releaseResources releases the children and queues destruction of any interstitial the adapter
 * still holds.
 */
package net.vallara.ads.adadapter.MopubInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.adadapter.mopub.MopubInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.MapValues;

public class MopubInterstitialAdapter extends AcbInterstitialAdapter {
    private static final String TAG = "MopubInterstitialAdapter";
    private static final String[] requiredClasses =
            new String[]{"com.mopub.mobileads.MoPubInterstitial", "com.mopub.volley.RequestQueue"};
    /**
     * Child adapters built from the mediatedVendor config; empty when the config has none and also
     * when every child failed to be created.
     */
    private List<VendorAdapter> adapters;
    /**
     * The interstitial currently loading; set on the handler thread in loadInterstitial and
     * cleared once a load succeeds, so after a failed or unfinished load it is still held here
     * until release.
     */
    private MoPubInterstitial interstitial;
    /**
     * True whenever the config has a non-empty mediatedVendor list, even if no child adapter could
     * be created; onLoad then reports an error instead of falling back to a direct MoPub load.
     */
    private boolean isMediatedVendor;

    /**
     * the constructor of Mopub interstitial adapter
     *
     * @param context   the context
     * @param placement the AdPlacement related
     */
    public MopubInterstitialAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
        createVendorAdapters(context, placement);
    }

    /**
     * init all vendor adapters
     *
     * @param context   the context
     * @param placement the placement config related
     */
    private void createVendorAdapters(Context context, AcbAdPlacement placement) {
        VendorAdapter adapter;
        List<VendorAdapter> list = new ArrayList();
        List vendorList = MapValues.getList(placement.getConfigMap(), "mediatedVendor");
        // A missing or empty list selects the direct MoPub path.
        if (vendorList == null || vendorList.size() <= 0) {
            this.isMediatedVendor = false;
        } else {
            this.isMediatedVendor = true;
            for (int i = 0; i < vendorList.size(); i++) {
                Map mediatedVendor = (Map) vendorList.get(i);
                // Each vendor map from the config is edited in place: it is tagged with MOPUB and,
                // on the next line, the first MoPub placement id is appended to its ids list
                // before a placement is built from it.
                mediatedVendor.put("mediateVendor", "MOPUB");
                ((List) mediatedVendor.get("ids")).add(placement.getPlacementIds()[0]);
                // The child placement is built from the edited map together with this placement's
                // name and ad type.
                AcbAdPlacement vendorPlacement = AcbAdPlacement.fromMap(mediatedVendor, placement.getPlacementName(), placement.getAdType());
                adapter = VendorAdapter.create(context, vendorPlacement);
                // A vendor that VendorAdapter.create cannot build is logged and left out, so
                // positions in adapters need not match positions in the config list.
                if (adapter != null) {
                    adapter.setLoadListener(new VendorAdapter.LoadListener() {
                        @Override
                        public void onLoadFinished(VendorAdapter adapter, List<AcbAd> list, ErrorInfo error) {
                            // A null list counts as a failure even when no error is given, in
                            // which case onLoadFailed receives a null error.
                            if (list == null || error != null) {
                                MopubInterstitialAdapter.this.onLoadFailed(error);
                            } else {
                                MopubInterstitialAdapter.this.onAdsLoaded(list);
                            }
                        }
                    });
                    list.add(adapter);
                } else {
                    AdLog.errorWithTag(TAG, vendorPlacement.getVendorName() + " create failed!");
                }
            }
        }
        AdLog.errorWithTag(TAG, "isMediatedVendorAdapter: " + this.isMediatedVendor);
        this.adapters = list;
    }

    /**
     * Load the interstitial with real params
     */
    private void loadInterstitial() {
        // Creating and loading the SDK object run in a runnable on the adapter's handler, so this
        // method returns before loading has started.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first placement id is used; onLoad has already checked that the
                    // array is not empty.
                    MopubInterstitialAdapter.this.interstitial = new MoPubInterstitial(MopubInterstitialAdapter.this.context, MopubInterstitialAdapter.this.vendorConfig.getPlacementIds()[0]);
                    MopubInterstitialAdapter.this.interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            AdLog.debugWithTag(TAG, "onInterstitialLoaded is in = " + Thread.currentThread().getName());
                            if (AdLog.isDebugBuild()) {
                                AdLog.infoWithTag(TAG, "onInterstitialLoaded(), ad = " + interstitial);
                            }
                            // A success callback carrying a null interstitial is reported as a
                            // vendor failure rather than an empty ad list.
                            if (interstitial == null) {
                                AdLog.infoWithTag(TAG, "onInterstitialLoaded(), Load Success, But The ad is Null, Return!");
                                MopubInterstitialAdapter.this.onLoadFailed(AcbAdErrors.createVendorError("Mopub Interstitial", "MoPub ad is null"));
                                return;
                            }
                            AdLog.infoWithTag(TAG, "onInterstitialLoaded(), Load Success, MoPub!");
                            // the loaded interstitial now belongs to the ad, so releasing the adapter must not destroy it
                            MopubInterstitialAdapter.this.interstitial = null;
                            // The new ad receives the vendorConfig placement and takes over the
                            // SDK object, which it later shows and destroys.
                            MopubInterstitialAd acbAd = new MopubInterstitialAd(MopubInterstitialAdapter.this.vendorConfig, interstitial);
                            List ads = new ArrayList();
                            ads.add(acbAd);
                            MopubInterstitialAdapter.this.onAdsLoaded(ads);
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            // A null error code still yields a vendor error, with a fixed
                            // description in place of the code's text.
                            String description;
                            if (errorCode != null) {
                                description = errorCode.toString();
                            } else {
                                description = "Unknown error";
                            }
                            AdLog.infoWithTag(TAG, "onInterstitialFailed(), Load failed, MoPub! " + description);
                            MopubInterstitialAdapter.this.onLoadFailed(AcbAdErrors.createVendorError(MopubInterstitialAdapter.this.vendorConfig.getVendorName(), description));
                        }

                        @Override
                        public void onInterstitialShown(MoPubInterstitial interstitial) {
                        }

                        @Override
                        public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        }

                        @Override
                        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        }
                    });
                    MopubInterstitialAdapter.this.interstitial.load();
                } catch (Throwable e) {
                    // Any Throwable from constructing or starting the load, errors included, is
                    // reported through onLoadFailed with the full stack trace text instead of
                    // escaping the handler's runnable.
                    MopubInterstitialAdapter.this.onLoadFailed(AcbAdErrors.createWithMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }
            }
        });
    }

    public static boolean initSDK(Context context) {
        // Only checks the platform level: returns false below API 16 (JELLY_BEAN) and true
        // otherwise, without starting the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! MoPub Interstitial support version is 16");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable completeHandler) {
        // The app id is looked up under adAdapter, mopubinterstitial, appid and passed to the
        // shared MopubInitializer, the same object isSdkInitialized queries.
        String appId = AdsConfig.getString("", new String[]{"adAdapter", "mopubinterstitial", "appid"});
        MopubInitializer.initialize(appId, application, completeHandler);
    }

    @Override
    protected boolean isSdkInitialized() {
        return MopubInitializer.isInitialized();
    }

    @Override
    public void configureCache() {
        // Cache parameters are fixed at 3600, 4 and 1, the same values the native adapter uses.
        this.vendorConfig.setCacheParams(3600, 4, 1);
    }

    @Override
    public void onLoad() {
        // An empty placement id list fails at once on both paths, since the direct path reads
        // index 0.
        if (this.vendorConfig.getPlacementIds().length <= 0) {
            AdLog.error("MoPub adapter must have PlamentId");
            onLoadFailed(AcbAdErrors.create(15));
        } else if (this.isMediatedVendor) {
            // Only the first child adapter is loaded; the others are not started here, and an
            // empty list, meaning every child failed to be created, is reported as an error.
            if (this.adapters.size() > 0) {
                this.adapters.get(0).load();
            } else {
                onLoadFailed(AcbAdErrors.create(17));
            }
        } else {
            loadInterstitial();
        }
    }

    @Override
    public void releaseResources() {
        // Children are released synchronously, while the interstitial is destroyed later on the
        // handler thread, after any load runnable posted earlier to the same handler has run.
        for (int i = 0; i < this.adapters.size(); i++) {
            this.adapters.get(i).releaseResources();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (MopubInterstitialAdapter.this.interstitial != null) {
                    MopubInterstitialAdapter.this.interstitial.destroy();
                    MopubInterstitialAdapter.this.interstitial = null;
                }
            }
        });
        // Base release runs last, while the destroy above may still be queued.
        super.releaseResources();
    }
}
