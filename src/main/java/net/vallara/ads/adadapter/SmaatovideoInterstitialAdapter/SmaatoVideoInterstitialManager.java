/*
 * Process-wide singleton that owns the Smaato Video object behind the Smaato video interstitial
 * adapter and its ads. They all register under one placementKey, and the video field keeps only
 * the latest load, so show and destroy act on the last Video built. initialize stores the
 * application context, which load needs before any Video can be built. Each load attaches a
 * VASTAdListener bound to the placement string. It reports clicks, shows, closes, load success and
 * load failure through the base class.
 */
package net.vallara.ads.adadapter.SmaatovideoInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.smaato.soma.video.VASTAdListener;
import com.smaato.soma.video.Video;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialManager;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;

public class SmaatoVideoInterstitialManager extends AcbInterstitialManager {

    private static SmaatoVideoInterstitialManager instance;

    /**
     * Keeps video listeners under a key separate from the one the plain interstitial manager uses.
     */
    protected static String placementKey = "smaatovideoInterstitialAd";

    private Video video;

    private Context context;

    private SmaatoVideoInterstitialManager() {}

    /**
     * Created lazily; the second null check under the class lock stops two racing threads from
     * building two instances.
     */
    public static SmaatoVideoInterstitialManager getInstance() {
        if (instance == null) {
            synchronized (SmaatoVideoInterstitialManager.class) {
                if (instance == null) {
                    instance = new SmaatoVideoInterstitialManager();
                }
            }
        }
        return instance;
    }

    private VASTAdListener createAdListener(final String placement) {
        return new VASTAdListener() {
            @Override
            public void onWillOpenLandingPage() {
                // Qualified super calls go straight to AcbInterstitialManager's notify methods for
                // this placement, bypassing any override here.
                SmaatoVideoInterstitialManager.super.notifyClicked(placement);
            }

            @Override
            public void onWillShow() {
                SmaatoVideoInterstitialManager.super.notifyShown(placement);
            }

            @Override
            public void onWillClose() {
                SmaatoVideoInterstitialManager.super.notifyClosed(placement);
            }

            @Override
            public void onReadyToShow() {
                // Load success is posted to mainHandler, and the null check there sees the video
                // field as it stands when the post runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdLog.debugWithTag("AcbInmobiInterstitialManager", "onVideoLoaded is in = " + Thread.currentThread().getName());

                        if (AdLog.isDebugBuild()) {
                            AdLog.infoWithTag("AcbInmobiInterstitialManager", "onVideoLoaded(), ad = " + video);
                        }
                        if(video == null){
                            AdLog.infoWithTag("AcbInmobiInterstitialManager", "onVideoLoaded(), Load Success, But The ad is Null, Return!");
                            notifyLoadFailed(placement, AcbAdErrors.create("SmaatoInterstitial", "Smaato ad is null"));
                        }else {
                            AdLog.infoWithTag("AcbInmobiInterstitialManager", "onVideoLoaded(), Load Success, Smaato!");
                            notifyLoaded(placement);
                        }
                    }
                });
            }

            @Override
            public void onFailedToLoadAd() {
                AdLog.infoWithTag("AcbInmobiInterstitialManager", "onVideoFailed(), Load failed, Smaato! no fill");
                // Failure is reported straight away on the SDK's callback thread, not posted to
                // mainHandler.
                notifyLoadFailed(placement, AcbAdErrors.create("SmaatoInterstitial", "Smaato is no fill"));
            }
        };
    }

    @Override
    protected void initialize(Application application, Handler handler, Runnable runnable) {
        this.context = application.getApplicationContext();
        notifyInitialized(handler, runnable);
    }

    @Override
    protected void show(String placement, AdShowListener listener) {
        video.show();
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
                // Only a SmaatovideoInterstitialAdapter may be passed as listener, or the cast
                // throws. Its protected getConfig is reachable because both classes share this
                // package.
                AcbAdPlacement tempConfig = ((SmaatovideoInterstitialAdapter)listener).getConfig();
                String publisherId = AdsConfig.getString("", new String[]{"adAdapter", "smaatovideointerstitial", "appid"});
                if (TextUtils.isEmpty(publisherId)) {
                    notifyLoadFailed(placement, AcbAdErrors.create(15));
                }else {
                    // Each load builds a fresh Video that replaces the field, and its listener is
                    // bound to this call's placement.
                    video = new Video(context);
                    video.setVastAdListener(createAdListener(placement));
                    // Both ids must be decimal strings that fit in a long, or Long.parseLong
                    // throws NumberFormatException.
                    video.getAdSettings().setPublisherId(Long.parseLong(publisherId));
                    video.getAdSettings().setAdspaceId(Long.parseLong(tempConfig.getSpaceIds()[0]));
                    video.disableAutoClose(true);
                    video.asyncLoadNewBanner();
                }
            }
        });
    }

    @Override
    protected void destroy(String placement, AdShowListener listener) {
        video.destroy();
    }

    @Override
    protected void unload(String placement, AdLoadListener listener) {
    }
}
