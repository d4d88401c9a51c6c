/*
 * Process-wide singleton that owns the Smaato Interstitial object for the Smaato interstitial
 * adapter and its ads. All of them register under the one placementKey, and the interstitial field
 * holds only the most recent load, so show and destroy act on the last Interstitial built.
 * initialize must run before load, because load builds the Interstitial from the stored
 * application context. Each load creates a listener bound to the placement string. That listener
 * feeds the base class's notify methods for clicks, shows, closes, load success and load failure.
 */
package net.vallara.ads.adadapter.SmaatoInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialManager;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;

public class SmaatoInterstitialManager extends AcbInterstitialManager {

    private static SmaatoInterstitialManager instance;

    /**
     * SmaatoInterstitialAdapter and SmaatoInterstitialAd both register with this same key.
     */
    protected static String placementKey = "smaatoInterstitialAd";

    private Interstitial interstitial;

    private Context context;

    private SmaatoInterstitialManager() {}

    /**
     * Created lazily; the second null check inside the lock stops two racing threads from each
     * building an instance.
     */
    public static SmaatoInterstitialManager getInstance() {
        if (instance == null) {
            synchronized (SmaatoInterstitialManager.class) {
                if (instance == null) {
                    instance = new SmaatoInterstitialManager();
                }
            }
        }
        return instance;
    }

    private InterstitialAdListener createAdListener(final String placement) {
        return new InterstitialAdListener() {
            @Override
            public void onWillOpenLandingPage() {
                // The qualified super call reaches AcbInterstitialManager's notifyClicked directly
                // and skips any override in this class.
                SmaatoInterstitialManager.super.notifyClicked(placement);
            }

            @Override
            public void onWillShow() {
                SmaatoInterstitialManager.super.notifyShown(placement);
            }

            @Override
            public void onWillClose() {
                SmaatoInterstitialManager.super.notifyClosed(placement);
            }

            @Override
            public void onReadyToShow() {
                // Success is reported on mainHandler's thread, and the null check there reads the
                // field as it stands when the post runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdLog.debugWithTag("AcbInmobiInterstitialManager", "onInterstitialLoaded is in = " + Thread.currentThread().getName());

                        if (AdLog.isDebugBuild()) {
                            AdLog.infoWithTag("AcbInmobiInterstitialManager", "onInterstitialLoaded(), ad = " + interstitial);
                        }
                        if(interstitial == null){
                            AdLog.infoWithTag("AcbInmobiInterstitialManager", "onInterstitialLoaded(), Load Success, But The ad is Null, Return!");
                            notifyLoadFailed(placement, AcbAdErrors.create("SmaatoInterstitial", "Smaato ad is null"));
                        }else {
                            AdLog.infoWithTag("AcbInmobiInterstitialManager", "onInterstitialLoaded(), Load Success, Smaato!");
                            notifyLoaded(placement);
                        }
                    }
                });
            }

            @Override
            public void onFailedToLoadAd() {
                AdLog.infoWithTag("AcbInmobiInterstitialManager", "onInterstitialFailed(), Load failed, Smaato! no fill");
                // Unlike success, failure is reported directly on whatever thread the SDK calls
                // back on.
                notifyLoadFailed(placement, AcbAdErrors.create("SmaatoInterstitial", "Smaato is no fill"));
            }
        };
    }

    @Override
    protected void initialize(Application application, Handler handler, Runnable runnable) {
        // Keeps the application's context, which load later uses to construct each Interstitial.
        this.context = application.getApplicationContext();
        notifyInitialized(handler, runnable);
    }

    @Override
    protected void show(String placement, AdShowListener listener) {
        interstitial.show();
    }


    /**
     * 请求广告
     *
     * @param placement         广告位
     */
    @Override
    protected void load(final String placement, final AdLoadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener must be a SmaatoInterstitialAdapter or the cast throws
                // ClassCastException; its placement supplies the adspace id.
                AcbAdPlacement tempConfig = ((SmaatoInterstitialAdapter)listener).getConfig();
                String publisherId = AdsConfig.getString("", new String[]{"adAdapter", "smaatointerstitial", "appid"});
                if (TextUtils.isEmpty(publisherId)) {
                    notifyLoadFailed(placement, AcbAdErrors.create(15));
                }else {
                    // Every load builds a new Interstitial that replaces the field, and its
                    // listener is bound to this call's placement.
                    interstitial = new Interstitial(context);
                    interstitial.setInterstitialAdListener(createAdListener(placement));
                    // Both ids must be decimal strings that fit in a long, or Long.parseLong
                    // throws NumberFormatException.
                    interstitial.getAdSettings().setPublisherId(Long.parseLong(publisherId));
                    interstitial.getAdSettings().setAdspaceId(Long.parseLong(tempConfig.getSpaceIds()[0]));
                    interstitial.asyncLoadNewBanner();
                }
            }
        });
    }

    @Override
    protected void destroy(String placement, AdShowListener listener) {
        interstitial.destroy();
    }

    @Override
    protected void unload(String placement, AdLoadListener listener) {
    }
}
