/*
 * Checks platform support, starts the shared SmaatoInterstitialManager and requests loads through
 * it. A load works by registering this adapter as a load listener under the manager's single
 * placementKey. The manager then reads this adapter's placement through getConfig to build the
 * request. Ads created here are SmaatoInterstitialAd instances bound to the same key.
 */
package net.vallara.ads.adadapter.SmaatoInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbInterstitialManager;
import net.vallara.ads.common.concurrent.AdLog;

public class SmaatoInterstitialAdapter extends AcbInterstitialAdapter implements AcbInterstitialManager.AdLoadListener{

    public SmaatoInterstitialAdapter(Context context, AcbAdPlacement cAdPlacement) {
        super(context, cAdPlacement);
    }

    public static boolean initSDK(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! Smaato Interstitial support version is 16");
            result = false;
        }
        return result;
    }


    /**
     * Below API 16 the callback runs at once, if one is given, so a caller waiting on it still
     * proceeds. Otherwise the manager's initialize receives the callback.
     */
    public static void initializeSDK(Application application, Runnable runnable) {
        if (!initSDK(application)) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        SmaatoInterstitialManager.getInstance().initialize(application, handler, new Handler(), runnable);
    }

    @Override
    public AcbInterstitialManager.AdShowListener createInterstitialAd(AcbAdPlacement cAdPlacement) {
        return new SmaatoInterstitialAd(cAdPlacement);
    }

    @Override
    protected boolean isSdkReady() {
        return SmaatoInterstitialManager.getInstance().isReady();
    }

    @Override
    public void configurePlacement() {
        placement.setRequestParams(240, 4, 1);
    }

    @Override
    public void startLoad() {
        // An empty first space id fails with error code 15 before registering, because the manager
        // parses that id into a long when it loads.
        if (TextUtils.isEmpty(placement.getSpaceIds()[0])) {
            notifyLoadFailed(AcbAdErrors.create(15));
            return;
        }
        SmaatoInterstitialManager.getInstance().addListener(SmaatoInterstitialManager.placementKey, this);
    }

    @Override
    public void release() {
        super.release();
        SmaatoInterstitialManager.getInstance().removeListener(SmaatoInterstitialManager.placementKey, this);
    }

    public AcbAdPlacement getConfig(){
        return placement;
    }
}
