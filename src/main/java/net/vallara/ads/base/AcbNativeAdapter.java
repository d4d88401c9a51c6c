/*
 * Base for native ad adapters; context and placement pass straight through to VendorAdapter.
 * AdContextWrapper adds no behavior to ContextWrapper, so every call reaches the wrapped context.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * 原生广告 adapter 的基类
 */
public abstract class AcbNativeAdapter extends VendorAdapter {

    /**
     * 传给厂商 SDK 的 Context
     */
    public static class AdContextWrapper extends ContextWrapper {
        public AdContextWrapper(Context base) {
            super(base);
        }
    }

    protected AcbNativeAdapter(Context context, AcbAdPlacement placement) {
        super(context, placement);
    }
}
