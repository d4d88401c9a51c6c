package net.vallara.ads.reward;

import java.util.Map;

import net.vallara.ads.config.PlacementConfig;

public class RewardedVideoAd2 extends PlacementConfig {

    protected RewardedVideoAd2(String module, String placement, Map<String, ?> configs) {
        super(module, placement, configs);
    }

    public static RewardedVideoAd2 create2(String module, String placement, Map<String, ?> configs) {
        if (configs == null || configs.size() == 0) {
            return null;
        }
        return new RewardedVideoAd2(module, placement, configs);
    }
}
