/*
 * Reward-video adapter that delegates loading to the AcbAdmobRewardManager singleton. initSDK
 * checks that the SDK's reward classes are present and that the API level is high enough. onLoad
 * checks the placement ids and then requests an ad under the manager's shared key, passing itself
 * as the AdapterCallback. The manager reads this adapter's placement through getPlacement.
 * createAd supplies the AcbAdmobRewardAd that receives the manager's events.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbRewardManager;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.common.concurrent.AdLog;

/**
 * RewardAd for Admob
 */

public class AdmobRewardedVideoAdapter extends AcbRewardAdapter implements AcbRewardManager.AdapterCallback {

    public AdmobRewardedVideoAdapter(Context acbContext, AcbAdPlacement acbAdPlacement) {
        super(acbContext, acbAdPlacement);
    }

    /**
     * init sdk
     */
    public static boolean initSDK(Context context) {
        try {
            // Touching these classes throws NoClassDefFoundError, which is an Error, when the SDK
            // is absent. The catch turns that into false.
            com.google.android.gms.ads.reward.RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error e) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {

            AdLog.infoWithTag("AdmobRewardAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }

        return true;
    }

    /**
     * Initialize admob SDK
     *
     * @param application Your Application instance
     * @param callback    Callback to trigger when SDK is initialized or initialized failed.
     */
    public static void initializeSDK(Application application, Runnable callback) {
        // If the SDK is unavailable, the callback still runs right away, so the caller gets its
        // completion signal either way.
        if (!initSDK(application)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // new Handler() binds to the calling thread's looper, so that thread must have one.
        AcbAdmobRewardManager.getInstance().initialize(application, AcbRewardAdapter.initHandler, new Handler(), callback);
    }

    @Override
    public AcbRewardManager.RewardAdCallback createAd(AcbAdPlacement placement) {
       return new AcbAdmobRewardAd(placement);
    }

    @Override
    protected boolean isSdkInitialized() {
       return AcbAdmobRewardManager.getInstance().isInitialized();
    }

    @Override
    public void initPlacementConfig() {
        // Sets this placement's cache defaults. Compared with the interstitial adapter, it uses a
        // shorter first value and -1 for the other two.
        placement.setCacheDefaults(1800, -1, -1);
    }

    @Override
    public void onLoad() {
        if (placement.getPlacementIds().length <= 0) {
            AdLog.error("Admob reward Adapter onLoad() must have plamentId");
            notifyLoadFailed(AcbAdErrors.fromCode(15));
        } else {
            // Every load request uses the same shared key. The manager casts this adapter back to
            // read its placement.
            AcbAdmobRewardManager.getInstance().requestAd(AcbAdmobRewardManager.placementKey, this);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        AdLog.debugWithTag("AdmobRewardAdapter", "Admob reward adapter cancelled");
        // Removes this adapter's request from the manager under the shared key, after the base
        // class's own cancel.
        AcbAdmobRewardManager.getInstance().cancelRequest(AcbAdmobRewardManager.placementKey, this);
    }

    /**
     * Public so the manager's performLoad can read the placement ids, vendor name and content URL.
     */
    public AcbAdPlacement getPlacement() {
        return placement;
    }
}
