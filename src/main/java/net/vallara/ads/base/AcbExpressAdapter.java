/*
 * Adds nothing to VendorAdapter; context and placement pass straight through.
 */
package net.vallara.ads.base;

import android.content.Context;

/**
 * Express广告 adapter 的基类
 */
public abstract class AcbExpressAdapter extends VendorAdapter {

    protected AcbExpressAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }
}
