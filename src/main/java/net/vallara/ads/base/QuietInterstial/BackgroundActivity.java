/*
 * Invisible trampoline activity. onCreate takes the interstitial set by setPendingAd, clears the
 * slot, calls onBackgroundActivityCreated on it and finishes at once.
 */
package net.vallara.ads.base.QuietInterstial;

import android.app.Activity;
import android.os.Bundle;

import net.vallara.ads.base.AcbInterstitialAd;

/**
 * 取出待处理的插屏广告并通知它,然后立即结束自身
 */
public class BackgroundActivity extends Activity {

    /**
     * Holds one ad, so a second setPendingAd before onCreate overwrites the first.
     */
    static private AcbInterstitialAd pendingAd;

    /**
     * 由 Activity 创建后展示的插屏广告
     */
    public static void setPendingAd(AcbInterstitialAd ad) {
        pendingAd = ad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AcbInterstitialAd ad = pendingAd;
        // Cleared before the callback so the ad is delivered only once.
        pendingAd = null;
        if (null != ad) {
            ad.onBackgroundActivityCreated();
        }

        finish();

    }
}
