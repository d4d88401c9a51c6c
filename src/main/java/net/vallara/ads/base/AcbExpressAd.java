/*
 * Banner-type ad whose view comes from the chain createView, getView, getExpressView, which ends
 * in null. A subclass overrides any one step to supply its view. Every click hook funnels into
 * notifyClicked.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

/**
 * Express(banner)广告;也以 ExpressAd / AcbBannerAd 之名被引用
 */
public abstract class AcbExpressAd extends AcbAd {

    protected AcbExpressAd(AcbAdPlacement placement) {
        super(placement);
    }

    @Override
    public View createView(Context context) {
        return getView(context);
    }

    public View getView(Context context) {
        return getExpressView(context);
    }

    public View getExpressView(Context context) {
        // Null means no view; a subclass that renders must override this step or an earlier one.
        return null;
    }

    protected void onClick() {
        notifyClicked();
    }

    protected void notifyExpressClicked() {
        notifyClicked();
    }

    /**
     * 被包装的原生广告的事件(点击/展示)
     */
    protected void onNativeAdEvent() {
        notifyClicked();
    }
}
