/*
 * A vendor config with an ad size and a flash-button setting, both read from the placement's cache
 * config when it is an ExpressAdConfig.SizeConfig. Without one, getAdSize falls back to 300x250
 * and getBubbleConfig returns whatever create stored. BubbleConfig holds the flash-button values,
 * which default to enabled, no bubble, maxCount -1 and interval 1000.
 */
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.common.concurrent.MapValues;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.expressad.ExpressAdConfig;

/**
 * 带尺寸的厂商配置;尺寸和 flash button 来自 placement 的 ExpressAdConfig.SizeConfig
 */
public class ExpressVendorConfig extends AcbAdPlacement {

    public static class BubbleConfig {
        protected boolean enabled = true;
        protected boolean needBubble;
        protected int maxCount = -1;
        protected long interval = 1000;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean needBubble() {
            return needBubble;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public long getInterval() {
            return interval;
        }
    }

    protected ExpressVendorConfig(Map<String, ?> configMap, String placementName, PlacementConfig.VendorCommonConfig cacheConfig) {
        super(configMap, placementName, cacheConfig);
    }

    /**
     * 包装原生广告时使用的配置
     */
    public static ExpressVendorConfig create(Map<String, ?> rawConfig, String themeName, BubbleConfig bubbleConfig) {
        // With a null cacheConfig, the result always reports 300x250 and returns exactly the
        // bubbleConfig given here, null included.
        ExpressVendorConfig config = new ExpressVendorConfig(rawConfig, themeName, null);
        config.bubbleConfig = bubbleConfig;
        return config;
    }

    private BubbleConfig bubbleConfig;

    public AdPlacementFactory.AdSize getAdSize() {
        if (cacheConfig instanceof ExpressAdConfig.SizeConfig) {
            return ((ExpressAdConfig.SizeConfig) cacheConfig).getSize();
        }
        return new AdPlacementFactory.AdSize(300, 250);
    }

    public AdPlacementFactory.AdSize getExpressSize() {
        return getAdSize();
    }

    public float getPriceFactor() {
        return MapValues.getFloat(configMap, 1, "priceFactor");
    }

    public BubbleConfig getBubbleConfig() {
        // A bubbleConfig set through create wins; the size config's flash button is used only when
        // none was set.
        if (bubbleConfig == null && cacheConfig instanceof ExpressAdConfig.SizeConfig) {
            return ((ExpressAdConfig.SizeConfig) cacheConfig).getFlashButton();
        }
        return bubbleConfig;
    }
}
