/*
 * Adds nothing to VendorAdapter; it is a common parent for rewarded-video adapters and passes
 * context and placement straight up.
 */
package net.vallara.ads.base;

import android.content.Context;

/**
 * 激励视频广告 adapter 的基类
 */
public abstract class AcbRewardAdapter extends VendorAdapter {

    protected AcbRewardAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }
}
