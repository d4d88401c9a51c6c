/*
 * Keeps express-ad placement configs keyed by placement id. Each config is built on first request
 * from the "expressAds" section of AdsConfig, and reloadConfigs rebuilds them all at once. getAd
 * resolves a config through loadPlacementConfig and hands it to the inherited getOrCreateLoader.
 * Both config methods synchronize on this object, so a reload never interleaves with a lookup.
 */
package net.vallara.ads.expressad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.config.AdPoolManager;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementController;

public class ExpressAdCache extends AdPoolManager {
    /**
     * Holds only non-null configs. A placement whose config map is missing or empty is never
     * stored, so it is read from AdsConfig again on every request.
     */
    private HashMap<String, ExpressAdConfig> cache = new HashMap<>();

    protected synchronized void reloadConfigs() {
        // A put on a key already present is not a structural change to a HashMap, and removal goes
        // through the iterator, so rebuilding entries inside this loop does not raise
        // ConcurrentModificationException. A placement whose section has vanished is dropped.
        Iterator<Map.Entry<String, ExpressAdConfig>> it = this.cache.entrySet().iterator();
        while (it.hasNext()) {
            String placementId = it.next().getKey();
            Map<String, ?> m = AdsConfig.getMap(new String[]{"expressAds", placementId});
            ExpressAdConfig config = ExpressAdConfig.create("expressad", placementId, m);
            if (config != null) {
                this.cache.put(placementId, config);
            } else {
                it.remove();
            }
        }
        // Called after the loop, once every cached entry has been rebuilt or dropped.
        refreshAll();
    }

    @Override
    protected boolean shouldLoad(String placementId) {
        String strategy = AdsConfig.getString("", new String[]{"expressAds", placementId, "preload", "strategy"});
        // Only a preload strategy of "session" or "app", in any letter case, allows loading. A
        // missing value reads as the empty default and gives false.
        return "session".equalsIgnoreCase(strategy) || "app".equalsIgnoreCase(strategy);
    }

    @Override
    protected synchronized PlacementConfig loadPlacementConfig(String placementId) {
        PlacementConfig config;
        if (placementId == null) {
            config = null;
        } else if (this.cache.get(placementId) != null) {
            config = this.cache.get(placementId);
        } else {
            Map<String, ?> m = AdsConfig.getMap(new String[]{"expressAds", placementId});
            ExpressAdConfig newConfig = ExpressAdConfig.create("expressad", placementId, m);
            ExpressAdManager.getInstance().updatePlacementTheme(newConfig);
            if (newConfig != null) {
                this.cache.put(placementId, newConfig);
            }
            config = newConfig;
        }
        return config;
    }

    PlacementController getAd(Context context, String placementId) {
        PlacementConfig placementConfig = loadPlacementConfig(placementId);
        return getOrCreateLoader(context, placementConfig);
    }
}
