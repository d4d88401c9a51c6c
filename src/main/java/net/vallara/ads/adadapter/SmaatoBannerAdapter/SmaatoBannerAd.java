/*
 * Wraps a Smaato BannerView that has already loaded as an express ad. It reports landing-page
 * opens as clicks and returns the same view from every getView call. It owns the view and destroys
 * it when the ad is destroyed.
 */
package net.vallara.ads.adadapter.SmaatoBannerAdapter;

import android.content.Context;
import android.view.View;

import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAd;

public class SmaatoBannerAd extends AcbExpressAd {

    private BannerView bannerView;

    public SmaatoBannerAd(AcbAdPlacement placement, BannerView bannerView) {
        super(placement);
        this.bannerView = bannerView;
        // Only the opening of a landing page counts as a click; closing it is ignored.
        this.bannerView.setBannerStateListener(new BannerStateListener() {
            @Override
            public void onWillOpenLandingPage(BaseView baseView) {
                notifyClicked();
            }

            @Override
            public void onWillCloseLandingPage(BaseView baseView) {

            }
        });
    }

    @Override
    public void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public View getView(Context context) {
        return bannerView;
    }
}
