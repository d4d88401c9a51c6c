package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;

import java.util.Collections;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbNativeAdapter;

/**
 * Test-only adapter under the name VendorAdapter.createAdapter looks up for vendor "FacebookNative"
 * (the real one is not compiled yet): every load gives one ad at the configured cpm.
 */
public class FacebookNativeAdapter extends AcbNativeAdapter {

    public static boolean initSDK(Context context) {
        return true;
    }

    public FacebookNativeAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }

    @Override
    public void loadAd() {
        notifyAdsLoaded(Collections.singletonList(new AcbNativeAd(placement) {
        }));
    }
}
