/*
 * Adds nothing to VendorAdapter; context and placement pass straight through.
 */
package net.vallara.ads.base;

import android.content.Context;

/**
 * 插屏广告 adapter 的基类
 */
public abstract class AcbInterstitialAdapter extends VendorAdapter {

    protected AcbInterstitialAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }
}
