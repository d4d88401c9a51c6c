/*
 * Keeps a single manager that owns the express ad placement cache and its setup. init runs once:
 * it stores the application context, initialises the theme manager, and registers a config
 * listener that reloads the cached placement configs on the work handler. activatePlacements first
 * ensures init has run, then adds the named placements, marks the manager activated and stores the
 * names in AdsConfig. preloadAds and getPlacement both go through the same cache.
 */
package net.vallara.ads.expressad;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.expressad.theme.NativeAdThemeManager;
import net.vallara.goldeneye.config.ConfigChangeListener;

/**
 * 广告管理类，负责初始化、广告位激活与主题缓存等管理操作
 */
public class ExpressAdManager {
    /**
     * Created lazily in the synchronized getInstance; the private constructor keeps it the only
     * instance.
     */
    private static ExpressAdManager instance = null;
    /**
     * Makes later init calls no-ops, so the config listener is registered only once.
     */
    private boolean initialized = false;

    /**
     * Set only when activatePlacements receives at least one name, and never cleared.
     */
    private boolean activated;
    /**
     * Filled in by init; until then updatePlacementTheme would pass null to getUrl.
     */
    private Context appContext;

    private ExpressAdCache placements;

    private ExpressAdManager() {
        placements = new ExpressAdCache();
    }

    public static void preloadAds(int count, String placement) {
        // For example, a count of 0 or an empty placement name only logs and returns.
        if (count <= 0 || TextUtils.isEmpty(placement)) {
            AdLog.debug("Parameter is not legal");
            return;
        }
        PlacementController loader = getInstance().getPlacement(AppContext.getContext(), placement);
        // If the cache gives no controller, nothing is preloaded.
        if (loader != null) {
            loader.preloadAds(AppContext.getContext(), count);
        }
    }

    public static synchronized ExpressAdManager getInstance() {
        if (instance == null) {
            instance = new ExpressAdManager();
        }
        return instance;
    }

    PlacementController getPlacement(Context context, String placementName) {
        return placements.getAd(context, placementName);
    }

    protected void updatePlacementTheme(PlacementConfig config) {
        if (config != null) {
            // The cast requires an ExpressAdConfig; any other PlacementConfig throws
            // ClassCastException.
            String configPath = ((ExpressAdConfig) config).getCustomUi().getUrl(appContext);
            NativeAdThemeManager.getInstance().updatePlacementTheme(config.getPlacementName(),
                    new NativeAdThemeManager.ThemeInfo(configPath));
        }
    }

    public synchronized void init(Application application) {
        if (!initialized) {
            AdLog.infoWithTag("AcbAdsInit", "AcbExpressAdManager  init");
            initialized = true;
            appContext = application.getApplicationContext();
            NativeAdThemeManager.getInstance().init(appContext);
            AdsConfig.addListener(new ConfigChangeListener() {
                @Override
                public void onConfigChanged() {
                    // The reload is posted to the work handler instead of running on the thread
                    // that reports the change.
                    ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            placements.reloadConfigs();
                        }
                    });
                }
            });
            AdLog.infoWithTag("AcbAdsInit", "AcbExpressAdManager  init  end ");
        }
    }

    public void activatePlacements(String... placements) {
        AdLog.infoWithTag("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess ");
        // init runs before any placement is added, so the context and the listener are in place
        // first; repeat calls do nothing.
        getInstance().init(AppContext.getApplication());
        // A null or empty argument leaves the cache, the activated flag and AdsConfig unchanged.
        if (placements != null && placements.length > 0) {
            this.placements.addPlacements(placements);
            activated = true;
            // The full array of names passed to this call is stored under this key.
            AdsConfig.setValue("CONFIG_PLACEMENTS", placements);
        }

        AdLog.infoWithTag("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess  end");
    }

    public boolean isActivated() {
        return activated;
    }
}
