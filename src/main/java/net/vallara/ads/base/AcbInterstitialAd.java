/*
 * Interstitial ad base. show() registers this ad as BackgroundActivity's pending ad and starts
 * that activity; once the activity is created, onBackgroundActivityCreated calls showAd, which
 * calls onShow. A vendor subclass overrides whichever of these it needs, and the empty onShow does
 * nothing. Event methods map vendor callbacks onto AcbAd's displayed, clicked and closed
 * notifications.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.content.Intent;

import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ErrorInfo;

/**
 * 插屏广告。show() 先启动 BackgroundActivity,Activity 创建后在 onBackgroundActivityCreated() 中由厂商展示
 * (子类覆盖 show / showAd / onShow 其中之一)。
 */
public abstract class AcbInterstitialAd extends AcbAd {

    protected AcbInterstitialAd(AcbAdPlacement placement) {
        super(placement);
    }

    public void show() {
        Context context = AppContext.getContext();
        // The pending ad is set before startActivity so the activity can find it once created.
        BackgroundActivity.setPendingAd(this);
        Intent intent = new Intent(context, BackgroundActivity.class);
        // NEW_TASK is needed when an activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void onBackgroundActivityCreated() {
        showAd();
    }

    public void showAd() {
        onShow();
    }

    public void onShow() {
    }

    // events

    protected void notifyShown() {
        notifyAdDisplayed();
    }

    protected void onDisplayed() {
        notifyAdDisplayed();
    }

    protected void onClicked() {
        notifyClicked();
    }

    protected void notifyClosed() {
        notifyAdClosed();
    }

    protected void onClosed() {
        notifyAdClosed();
    }

    /**
     * 展示失败
     */
    protected void notifyFailed(ErrorInfo errorInfo) {
        // A failed show is logged and then reported as a close; no separate failure event is sent.
        AdLog.debug("interstitial show failed " + errorInfo + " " + getDescription());
        notifyAdClosed();
    }
}
