/*
 * Placement settings for rewarded video ads, built on PlacementConfig.
 */
package net.vallara.ads.reward;

import java.util.Map;

import net.vallara.ads.config.PlacementConfig;

public class RewardedVideoAdConfig extends PlacementConfig {

    protected RewardedVideoAdConfig(String module, String placement, Map<String, ?> configs) {
        super(module, placement, configs);
    }

    /**
     * Returns null for a null or empty map, so callers must check the result before use.
     */
    public static RewardedVideoAdConfig create(String module, String placement, Map<String, ?> configs) {
        if (configs == null || configs.size() == 0) {
            return null;
        }
        return new RewardedVideoAdConfig(module, placement, configs);
    }
}
