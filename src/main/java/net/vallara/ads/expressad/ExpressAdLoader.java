/*
 * Loads ads for one placement and hands them out as express ads. The placement controller is
 * looked up once through ExpressAdManager and then reused. loadAds wraps the caller's listener so
 * that the raw list from the base load task is converted before delivery, and errors are passed
 * through unchanged.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.config.AdLoadTask;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.expressad.nativead.ExpressNativeAd;

public class ExpressAdLoader extends AdLoadTask {

    public ExpressAdLoader(String placementName) {
        super(placementName);
    }

    @Override
    protected PlacementController getLoader() {
        // The controller is cached after the first lookup. If the lookup yields null, the next
        // call looks it up again.
        if (loader == null) {
            loader = ExpressAdManager.getInstance().getPlacement(context, placementName);
        }
        return loader;
    }

    public void loadAds(int count, final AdLoadListener listener) {
        // With no listener, startLoad receives null, so no conversion or delivery takes place.
        LoadListener newListener = null;
        if (listener != null) {
            newListener = new LoadListener() {
                @Override
                public void onAdsLoaded(AdLoadTask task, List<AcbAd> result) {
                    // The raw list is converted before it is passed on; the task is cast back to
                    // this loader type.
                    listener.onAdsLoaded((ExpressAdLoader) task, deliverAds(result));
                }

                @Override
                public void onLoadError(AdLoadTask task, ErrorInfo error) {
                    listener.onAdsFailed((ExpressAdLoader) task, error);
                }
            };
        }
        startLoad(count, newListener);
    }

    private List<AcbExpressAd> deliverAds(List<AcbAd> original) {
        List<AcbExpressAd> result = new ArrayList<>();
        for (AcbAd origAd : original) {
            // Null entries are dropped, and the placement config is read again for each ad.
            if (origAd != null) {
                result.add(convertAd(origAd, (ExpressAdConfig) getLoader().getPlacementConfig()));
            }
        }
        return result;
    }

    /**
     * Express ads are returned unchanged, native ads are wrapped together with the placement
     * config, and any other type or a null ad gives null.
     */
    static AcbExpressAd convertAd(AcbAd origAd, ExpressAdConfig config) {
        if (origAd != null) {
            if (origAd instanceof AcbExpressAd) {
                return (AcbExpressAd) origAd;
            } else if (origAd instanceof AcbNativeAd) {
                return new ExpressNativeAd((AcbNativeAd) origAd, config);
            }
        }
        return null;
    }


    /**
     * AcbExpressAd 加载广告的请求接口
     */
    public interface AdLoadListener {
        /**
         * 广告加载成功的回调
         *
         * @param adLoader 请求广告的AcbExpressAdLoader实例对象
         * @param ad       返回广告对象
         */
        void onAdsLoaded(ExpressAdLoader adLoader, List<AcbExpressAd> ad);

        /**
         * 加载失败回调
         *
         * @param adLoader 请求广告的AcbExpressAdLoader实例对象
         * @param error    返回错误信息
         */
        void onAdsFailed(ExpressAdLoader adLoader, ErrorInfo error);
    }
}
