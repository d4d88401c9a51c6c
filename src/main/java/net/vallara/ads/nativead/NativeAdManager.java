/*
 * Process-wide entry point for native ads that wraps a single NativeAdLoader. init runs once,
 * registers every placement under "nativeAds" with the loader, and subscribes to config changes so
 * each change reruns refreshCache on the work thread. getAd and getStandbyAd pass requests through
 * to the loader.
 */
package net.vallara.ads.nativead;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.config.PlacementController;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class NativeAdManager {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static NativeAdManager instance = null;
    private NativeAdLoader loader;
    /**
     * Guards init so that repeated calls do nothing.
     */
    private boolean initialized;

    private NativeAdManager() {
        initialized = false;
        loader = new NativeAdLoader();
    }

    /**
     * 获取单例
     */
    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    /**
     * 获取广告
     */
    public PlacementController getAd(Context context, String placement) {
        return loader.getAd(context, placement);
    }

    /**
     * 初始化,配置变化时刷新广告缓存
     */
    public synchronized void init(Application application) {
        if (initialized) {
            return;
        }
        AdLog.infoWithTag("AcbAdsInit", "AcbNativeAdManager  init ");
        // Set before the work so that a second call returns early.
        initialized = true;
        // Registers only the placements present in config at this moment. refreshCache later
        // updates cached entries but does not add placements.
        loader.addPlacements(AdsConfig.getMap("nativeAds").keySet().toArray(new String[0]));
        AdsConfig.addListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                // Moves the refresh off the listener's thread onto the shared work handler.
                ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loader.refreshCache();
                    }
                });
            }
        });
        AdLog.infoWithTag("AcbAdsInit", "AcbNativeAdManager  init  end");
    }

    /**
     * Uses the application context and the fixed placement name AcbAdsNativeStandby.
     */
    public PlacementController getStandbyAd() {
        return getAd(AppContext.getContext(), "AcbAdsNativeStandby");
    }
}
