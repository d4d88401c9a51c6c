/*
 * Builds sized vendor configs. create turns a placement's config map into an ExpressVendorConfig,
 * or returns null when the map is null. The class also holds the immutable AdSize value and
 * FlashButtonConfig, whose setters fill the protected fields that BubbleConfig exposes only
 * through getters.
 */
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.config.PlacementConfig;

/**
 * 创建带尺寸的厂商配置(express / interstitial 广告池)
 */
public class AdPlacementFactory {

    public static AcbAdPlacement create(Map<String, ?> configMap, String placementName, PlacementConfig.VendorCommonConfig cacheConfig) {
        if (configMap == null) {
            return null;
        }
        return new ExpressVendorConfig(configMap, placementName, cacheConfig);
    }

    public static class AdSize {
        private final int width;
        private final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            // Prints width then height, e.g. 300 and 250 give "300x250".
            return width + "x" + height;
        }
    }

    public static class FlashButtonConfig extends ExpressVendorConfig.BubbleConfig {

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }

        /**
         * Stored as maxCount, which keeps the BubbleConfig default of -1 until this is called.
         */
        public void setAnimationCount(int animationCount) {
            this.maxCount = animationCount;
        }

        public void setAnimationInterval(long animationInterval) {
            this.interval = animationInterval;
        }
    }
}
