/*
 * Wraps an already loaded Facebook banner view as an express ad. getExpressView hands out the view
 * unchanged, clicks from the SDK are forwarded as express-click notifications, and release
 * destroys the view on the main thread.
 */
package net.vallara.ads.adadapter.FacebookBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAd;

public class FacebookBannerAd extends AcbExpressAd {

    private AdView adView;

    public FacebookBannerAd(AcbAdPlacement acbAdPlacement, AdView adView) {
        super(acbAdPlacement);
        this.adView = adView;
        // Replaces the listener the loader attached, so from construction on only clicks are
        // reported; errors, loads and impressions are ignored.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
            }
            @Override
            public void onAdLoaded(Ad ad) {
            }
            @Override
            public void onAdClicked(Ad ad) {
                notifyExpressClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

        });
    }

    @Override
    public View getExpressView(Context context) {
        return adView;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Destruction is posted to the main looper and runs after doRelease returns; if the
        // release runs again, the posted work finds the field null and does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView.setAdListener(null);
                    adView = null;
                }

            }
        });
    }
}
