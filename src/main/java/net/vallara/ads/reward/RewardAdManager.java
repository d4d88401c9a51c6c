/*
 * Lazily created singleton that sets up rewarded video ads. init registers every key of the
 * rewardedAds config map as a placement with the provider. On each later config change it reloads
 * the provider's configs on the work handler. Calls to init after the first do nothing.
 */
package net.vallara.ads.reward;

import android.app.Application;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class RewardAdManager {


    private RewardedVideoAdProvider adProvider;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RewardAdManager instance = null;
    private boolean initialized;

    public static RewardAdManager getInstance() {
        if (instance == null) {
            synchronized (RewardAdManager.class) {
                if (instance == null) {
                    instance = new RewardAdManager();
                }
            }
        }

        return instance;
    }

    private RewardAdManager() {


        adProvider = new RewardedVideoAdProvider();
    }

    public synchronized void init(Application application) {
        if (!initialized) {

            AdLog.infoWithTag("AcbAdsInit", "AcbRewardAdManager  init ");
            initialized = true;
            // With no config source set, getMap returns an empty map and no placement is
            // registered.
            adProvider.addPlacements(AdsConfig.getMap("rewardedAds").keySet().toArray(new String[0]));

            // AdsConfig drops this listener if no source is set yet, so setConfig must run before
            // init for reloads to happen.
            AdsConfig.addListener(new ConfigChangeListener() {
                @Override
                public void onConfigChanged() {

                    // The reload is moved off the notifying thread onto the work handler.
                    ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            adProvider.reloadConfigs();
                        }
                    });
                }

            });

            AdLog.infoWithTag("AcbAdsInit", "AcbRewardAdManager  init  end");
        }
    }



}
