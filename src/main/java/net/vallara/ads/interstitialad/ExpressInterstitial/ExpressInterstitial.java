/*
 * Shows an express ad as an interstitial: it takes its placement from that ad and destroys the ad
 * when the interstitial is released.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;

/**
 * 以 express 广告为内容的插屏
 */
public class ExpressInterstitial extends AcbInterstitialAd {

    private final AcbExpressAd content;

    public ExpressInterstitial(AcbExpressAd content) {
        super(content.getPlacement());
        this.content = content;
    }

    public AcbExpressAd getContent() {
        return content;
    }

    @Override
    protected void release() {
        super.release();
        content.destroy();
    }
}
