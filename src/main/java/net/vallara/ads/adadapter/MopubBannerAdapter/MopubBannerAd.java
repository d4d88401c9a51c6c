/*
 * Wraps an already loaded MoPubView as an express banner ad. The constructor replaces the view's
 * banner listener with one that forwards only clicks to this ad. getView returns that same view,
 * and release() destroys it on the main thread.
 */
package net.vallara.ads.adadapter.MopubBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAd;

public class MopubBannerAd extends AcbExpressAd {

    private MoPubView bannerView;

    public MopubBannerAd(AcbAdPlacement placement, MoPubView bannerView) {
        super(placement);
        this.bannerView = bannerView;
        // The view has already loaded by this point, so only clicks still matter; the load, fail,
        // expand and collapse callbacks are empty.
        this.bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView moPubView) {
            }

            @Override
            public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {

            }

            @Override
            public void onBannerClicked(MoPubView moPubView) {
                MopubBannerAd.this.notifyClicked();
            }

            @Override
            public void onBannerExpanded(MoPubView moPubView) {
            }

            @Override
            public void onBannerCollapsed(MoPubView moPubView) {
            }
        });
    }

    @Override
    public View getView(Context context) {
        return bannerView;
    }

    @Override
    protected void release() {
        super.release();
        // The view is destroyed on the main thread, after super.release(), and is then nulled so
        // that a repeat destroy is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null) {
                    bannerView.destroy();
                    bannerView = null;
                }
            }
        });
    }
}
