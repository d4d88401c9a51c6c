/*
 * Pool of rewarded video placements. Each placement's config is built from its entry under
 * rewardedAds and cached by name. A config is created on first request and rebuilt on reload. A
 * placement may load only if its preload strategy is session or app, ignoring case.
 */
package net.vallara.ads.reward;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.config.AdPoolManager;
import net.vallara.ads.config.PlacementConfig;

public class RewardedVideoAdProvider  extends AdPoolManager {

    private HashMap<String,RewardedVideoAdConfig> ads = new HashMap<>();

    protected synchronized void reloadConfigs() {

        // Placements whose config can no longer be built are dropped through the iterator. put on
        // a key that already exists only replaces the value and does not disturb the iteration.
        Iterator<Map.Entry<String, RewardedVideoAdConfig>> iterator = ads.entrySet().iterator();


        while (iterator.hasNext()) {
            String adName = iterator.next().getKey();
            RewardedVideoAdConfig adConfig = RewardedVideoAdConfig.create("rewardedvideoad", adName, AdsConfig.getMap("rewardedAds", adName));
            if (adConfig != null) {
                ads.put(adName, adConfig);
            } else {
                iterator.remove();
            }
        }

        // Runs only after every cached config has been rebuilt.
        refreshAll();
    }


    @Override
    protected boolean shouldLoad(String placement) {

        // A missing strategy entry matches neither value, so that placement is not loaded.
        String preloadStrategy = AdsConfig.getString("", "rewardedAds", placement, "preload", "strategy");

        return "session".equalsIgnoreCase(preloadStrategy) || "app".equalsIgnoreCase(preloadStrategy);
    }

    @Override
    protected synchronized PlacementConfig loadPlacementConfig(String placement) {
        if (placement == null) {
            return null;
        }

        PlacementConfig ac;
        if (ads.get(placement) != null) {
            ac = ads.get(placement);
        } else {
            // A null result is not cached, so a later request tries to build it again.
            RewardedVideoAdConfig rvad = RewardedVideoAdConfig.create("rewardedvideoad", placement, AdsConfig.getMap("rewardedAds", placement));
            if (rvad != null) {
                ads.put(placement, rvad);
            }
            ac = rvad;
        }
        return ac;
    }



}
