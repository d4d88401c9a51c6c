/*
 * Rewarded-video adapter that reuses the inherited Admob adapter's loading and SDK setup
 * unchanged. It forwards both static initializers to that adapter and replaces only the default
 * placement configuration.
 */
package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.base.AcbAdPlacement;

public class DfpRewardedVideoAdapter extends AdmobRewardedVideoAdapter {

    public DfpRewardedVideoAdapter(Context context, AcbAdPlacement acbAdPlacement) { super(context, acbAdPlacement); }

    public static boolean initSDK(Context context) {
        return AdmobRewardedVideoAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        AdmobRewardedVideoAdapter.initializeSDK(application, runnable);
    }

    @Override
    protected boolean isReadyToLoad() {
        return super.isReadyToLoad();
    }

    @Override
    public void initDefaultConfig() {
        // The first default value is 30 * 60 = 1800; the meaning of all three arguments is set by
        // setDefaultConfig.
        placement.setDefaultConfig(30 * 60, -1, -1);
    }
}
