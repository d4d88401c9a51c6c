/*
 * Loads one Smaato banner for an express placement and hands it off as a SmaatoBannerAd. startLoad
 * and the SDK's receive callback both post their work to handler. startLoad builds and configures
 * a BannerView and starts an async load. onReceiveAd either reports failure or wraps the view,
 * detaches this adapter's listener and clears the field, which moves ownership of the view to the
 * ad. release destroys a view only while the adapter still holds it.
 */
package net.vallara.ads.adadapter.SmaatoBannerAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;

public class SmaatoBannerAdapter extends AcbExpressAdapter {

    private static boolean sdkInitialized = false;

    public SmaatoBannerAdapter(Context context, AcbAdPlacement cAdPlacement) {
        super(context, cAdPlacement);
    }

    /**
     * Only checks the platform level: API 14 and up gives true, and anything lower logs an error
     * and gives false. Nothing is set up here, and isSdkReady does not depend on it.
     */
    public static boolean initSDK(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! Smaato support version is 14");
            result = false;
        }
        return result;
    }

    @Override
    protected boolean isSdkReady() {
        return true;
    }

    @Override
    public void configurePlacement() {
        // Same request parameters as the plain interstitial adapter; the video adapter differs
        // only in its first value, 900.
        placement.setRequestParams(240, 4, 1);
    }

    /**
     * Holds the view between startLoad and its load callback; it becomes null once the view is
     * handed to a SmaatoBannerAd.
     */
    private BannerView bannerView;

    @Override
    public void startLoad() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The publisher id is read from the adAdapter/smaatobanner/appid config path; an
                // empty value fails the load before any SDK object is built.
                String publisherId = AdsConfig.getString("", new String[]{"adAdapter", "smaatobanner", "appid"});
                if (TextUtils.isEmpty(publisherId)) {
                    notifyLoadFailed(AcbAdErrors.create(placement.getPlacementId(), "publisher id is empty"));
                    return;
                }

                ExpressVendorConfig cPlacement = (ExpressVendorConfig) placement;
                bannerView = new BannerView(context);
                // A requested height of 50 selects the standard banner dimension; any other
                // height, such as 250, selects the medium rectangle.
                if (cPlacement.getAdSize().getHeight() == 50){
                    bannerView.getAdSettings().setAdDimension(AdDimension.DEFAULT);
                }else {
                    bannerView.getAdSettings().setAdDimension(AdDimension.MEDIUMRECTANGLE);
                }
                bannerView.addAdListener(adListener);
                // Both ids must be decimal strings that fit in a long, or Long.parseLong throws
                // NumberFormatException; the adspace id is the first of the placement's space ids.
                bannerView.getAdSettings().setPublisherId(Long.parseLong(publisherId));
                bannerView.getAdSettings().setAdspaceId(Long.parseLong(placement.getSpaceIds()[0]));
                bannerView.setAutoReloadEnabled(false);
                bannerView.asyncLoadNewBanner();
            }
        });
    }

    AdListenerInterface adListener = new AdListenerInterface() {
        @Override
        public void onReceiveAd(final AdDownloaderInterface adi, final ReceivedBannerInterface receivedBanner) {
            // Re-posting to handler puts the status check and the read of bannerView on the same
            // handler as startLoad.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (receivedBanner.getStatus() == BannerStatus.ERROR) {
                        notifyLoadFailed(AcbAdErrors.create(placement.getPlacementId(), "Smaato Load getStatus ==" + "Error"));
                    } else {
                        if(bannerView!= null){
                            List<AcbExpressAd> ads = new ArrayList<>();
                            ads.add(new SmaatoBannerAd(placement, bannerView));
                            // The listener is removed and the field cleared before onAdsLoaded. A
                            // later release then does not destroy a view the SmaatoBannerAd now
                            // owns, and further SDK load callbacks do not reach this adapter.
                            bannerView.removeAdListener(adListener);
                            bannerView = null;
                            onAdsLoaded(ads);
                        }else{
                            // the banner was released before the ad arrived
                            notifyLoadFailed(AcbAdErrors.create(placement.getPlacementId(), "Smaato Load Fail : Cancel"));
                        }
                    }
                }
            });
        }
    };


    @Override
    public void release() {
        if (bannerView != null){
            bannerView.destroy();
        }
        super.release();
    }

}
