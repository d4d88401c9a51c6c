/*
 * Pool manager for native ads that caches one PlacementConfig per placement name, built from the
 * "nativeAds" config section. loadPlacementConfig fills the cache lazily. refreshCache rebuilds
 * each cached entry from current config, drops placements whose config no longer builds, then
 * calls refreshAll. getAd resolves the config and returns the pool's controller for it. Cache
 * access is synchronized on this loader.
 */
package net.vallara.ads.nativead;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.config.AdPoolManager;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementController;

public class NativeAdLoader extends AdPoolManager {
    /**
     * Keyed by placement name, and only non-null configs are stored.
     */
    private HashMap<String, PlacementConfig> adCache = new HashMap<String, PlacementConfig>();

    /**
     * A null placement yields a null config, which is still passed to getOrCreateLoader.
     */
    protected PlacementController getAd(Context context, String placement) {
        PlacementConfig placementConfig = loadPlacementConfig(placement);
        return getOrCreateLoader(context, placementConfig);
    }

    protected synchronized void refreshCache() {
        Iterator<Map.Entry<String, PlacementConfig>> iterator = adCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PlacementConfig> adCacheItem = iterator.next();
            String placement = adCacheItem.getKey();
            PlacementConfig placementConfig = PlacementConfig.create("nativead", placement, AdsConfig.getMap(new String[]{"nativeAds", placement}));
            if (placementConfig != null) {
                // Calling put on an existing key during entrySet iteration only replaces the
                // value, with no structural change, so the iterator stays valid.
                adCache.put(placement, placementConfig);
            } else {
                iterator.remove();
            }
        }
        // Runs after the cache is rebuilt so the pool sees the new configs.
        refreshAll();
    }

    @Override
    protected boolean shouldLoad(String placement) {
        boolean result = false;
        String measureValue = AdsConfig.getString("", new String[]{"nativeAds", placement, "preload", "strategy"});
        if ("session".equalsIgnoreCase(measureValue) || "app".equalsIgnoreCase(measureValue)) {
            result = true;
        }
        return result;
    }

    @Override
    protected synchronized PlacementConfig loadPlacementConfig(String placement) {
        if (placement == null) {
            return null;
        } else if (null != adCache.get(placement)) {
            return adCache.get(placement);
        } else {
            PlacementConfig placementConfig = PlacementConfig.create("nativead", placement, AdsConfig.getMap(new String[]{"nativeAds", placement}));
            if (placementConfig != null) {
                // A null result is not cached, so the next call reads config again.
                adCache.put(placement, placementConfig);
            }
            return placementConfig;
        }
    }
}
