/*
 * Wraps a loaded PublisherAdView as an express ad. getView hands out the same view on every call,
 * and the view's opened event is reported to the base class as a click. Release destroys the view
 * on the main thread.
 */
package net.vallara.ads.adadapter.DfpBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAd;

public class DfpBannerAd extends AcbExpressAd {

    private PublisherAdView adView;

    public DfpBannerAd(AcbAdPlacement placement, PublisherAdView adView) {
        super(placement);
        this.adView = adView;
        // This listener replaces any listener set on the view while it was loading, so from here
        // on only the opened event reaches this ad, and it counts as a click.
        this.adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                DfpBannerAd.this.onClick();
            }
        });
    }


    @Override
    public View getView(Context context) {
        return adView;
    }

    @Override
    protected void doRelease() {
        // The teardown is posted to the main looper because view calls belong on the UI thread.
        // super.doRelease runs right away, before the posted block, and the null check covers a
        // second release.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setAdListener(null);
                    adView.destroy();
                    adView = null;
                }
            }
        });

        super.doRelease();
    }
}
