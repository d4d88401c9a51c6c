/*
 * Parses one express-ad placement's config map into typed settings: auto-refresh, custom UI URLs
 * chosen by screen width, a switch animation style, image compression, an ad size with
 * flash-button options, and a pool config with a show-preemption flag. create is the entry point
 * and returns null for a missing or empty map. The three overrides supply the express-specific
 * parts to the base PlacementConfig.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AdPlacementFactory;
import net.vallara.ads.common.concurrent.MapValues;
import net.vallara.ads.config.PlacementConfig;

public class ExpressAdConfig extends PlacementConfig {
    private final String styleType = "SwitchStyle1";
    private RefreshConfig refreshConfig;
    private CustomUiConfig customUi;
    private String animationStyle;
    private boolean needCompressImage;

    @Override
    protected VendorCommonConfig createCacheConfig(String adType, Map<String, ?> map) {
        // Falls back to a 300 by 250 ad size when the map gives no usable size.
        return new SizeConfig(adType, map, 300, 250);
    }

    @Override
    protected void init(String adName, String placementId, Map<String, ?> map) {
        super.init(adName, placementId, map);
        // RefreshConfig reads enable and interval from the autoRefresh sub-map, defaulting to
        // false and 10.
        this.refreshConfig = RefreshConfig.parse(MapValues.getMap(map, "autoRefresh"));
        this.customUi = new CustomUiConfig(map);
        // "SwitchStyle1" is used when switchAnimationStyle is absent.
        this.animationStyle = MapValues.getString(map, "SwitchStyle1", new String[]{"switchAnimationStyle"});
        this.needCompressImage = MapValues.getBoolean(map, false, new String[]{"needCompressImage"});
    }

    public CustomUiConfig getCustomUi() {
        return this.customUi;
    }

    @Override
    protected PoolConfig createPoolConfig(String placementId, Map<String, ?> map, VendorCommonConfig cacheConfig) {
        return new PreemptionAdConfig(map, placementId, cacheConfig);
    }

    RefreshConfig getRefreshConfig() {
        return this.refreshConfig;
    }

    String getAnimationStyle() {
        return this.animationStyle;
    }

    boolean needsCompression() {
        return this.needCompressImage;
    }

    boolean isFixedRefresh() {
        return this.refreshConfig.fixedFlag;
    }

    public static class RefreshConfig {
        private final boolean fixedFlag = false;
        private final int defaultInterval = 10;
        /**
         * Both values are read once at construction and never change afterwards.
         */
        final boolean enabled;
        final int interval;

        private RefreshConfig(Map<String, ?> refreshConfigMap) {
            this.enabled = MapValues.getBoolean(refreshConfigMap, false, new String[]{"enable"});
            this.interval = MapValues.getInt(refreshConfigMap, 10, new String[]{"interval"});
        }

        static RefreshConfig parse(Map<String, ?> refreshConfigMap) {
            return new RefreshConfig(refreshConfigMap);
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public int getInterval() {
            return this.interval;
        }
    }

    /**
     * Pool config that adds a showPreemption flag to the inherited pool settings and builds each
     * pool item through AdPlacementFactory.
     */
    public class PreemptionAdConfig extends PoolConfig {
        private PreemptionConfig showPreemption;

        public class PreemptionConfig {
            private boolean enabled = false;

            PreemptionConfig(Map<String, ?> preemptionConfigMap) {
                this.enabled = MapValues.getBoolean(preemptionConfigMap, false, new String[]{"enable"});
            }

            public boolean isEnabled() {
                return this.enabled;
            }
        }

        protected PreemptionAdConfig(Map<String, ?> poolConfigMap, String placementName, VendorCommonConfig cacheConfig) {
            super(poolConfigMap, placementName, cacheConfig);
        }

        public PreemptionConfig getPreemption() {
            return this.showPreemption;
        }

        @Override
        protected void init(Map<String, ?> map, String placementId, VendorCommonConfig cacheConfig) {
            // Assigned before super.init, so the preemption settings already exist while the base
            // init runs.
            this.showPreemption = new PreemptionConfig(MapValues.getMap(map, "showPreemption"));
            super.init(map, placementId, cacheConfig);
        }

        @Override
        protected AcbAdPlacement createItem(Map<String, ?> placementConfig, String adName, VendorCommonConfig cacheConfig) {
            return AdPlacementFactory.create(placementConfig, adName, cacheConfig);
        }
    }

    public static class CustomUiConfig {
        final SizedUrls uiUrls;

        private CustomUiConfig(Map<String, ?> map) {
            // A non-empty customUiRemoteUrl.default wins and is used for every screen size.
            // Otherwise the small, normal and large entries are kept, and SizedUrls picks one by
            // screen width.
            String remoteUrl = MapValues.getString(map, "", new String[]{"customUiRemoteUrl", "default"});
            if (!TextUtils.isEmpty(remoteUrl)) {
                this.uiUrls = new SizedUrls(remoteUrl);
            } else {
                this.uiUrls = new SizedUrls(MapValues.getString(map, "", new String[]{"customUiRemoteUrl", "small"}), MapValues.getString(map, "", new String[]{"customUiRemoteUrl", "normal"}), MapValues.getString(map, "", new String[]{"customUiRemoteUrl", "large"}));
            }
        }

        public String getUrl(Context context) {
            return this.uiUrls.getUrl(context);
        }
    }

    /**
     * Cache config that carries the ad size and the flash-button settings.
     */
    public static class SizeConfig extends VendorCommonConfig {
        private AdPlacementFactory.FlashButtonConfig flashButton;
        private AdPlacementFactory.AdSize size;

        public SizeConfig(String adType, Map<String, ?> map, int width, int height) {
            super(adType, map);
            Map<String, ?> sizeMap = MapValues.getMap(map, "size");
            // Each dimension is replaced only by a non-negative value. For example, size {width:
            // 320, height: -1} with defaults 300 by 250 gives 320 by 250; with no size map at all
            // the defaults stand.
            if (sizeMap != null) {
                int w = MapValues.getInt(sizeMap, width, new String[]{"width"});
                if (w >= 0) {
                    width = w;
                }
                int h = MapValues.getInt(sizeMap, height, new String[]{"height"});
                if (h >= 0) {
                    height = h;
                }
            }
            this.size = new AdPlacementFactory.AdSize(width, height);
            Map<String, ?> flashButtonMap = MapValues.getMap(map, "flashButton");
            this.flashButton = new AdPlacementFactory.FlashButtonConfig();
            // Flash-button defaults are: enabled, no bubble, animationCount -1 and
            // animationInterval 1000.
            this.flashButton.setEnabled(MapValues.getBoolean(flashButtonMap, true, new String[]{"enable"}));
            this.flashButton.setNeedBubble(MapValues.getBoolean(flashButtonMap, false, new String[]{"needBubble"}));
            this.flashButton.setAnimationCount(MapValues.getInt(flashButtonMap, -1, new String[]{"animationCount"}));
            this.flashButton.setAnimationInterval(MapValues.getInt(flashButtonMap, 1000, new String[]{"animationInterval"}));
        }

        public AdPlacementFactory.AdSize getSize() {
            return this.size;
        }

        public AdPlacementFactory.FlashButtonConfig getFlashButton() {
            return this.flashButton;
        }
    }

    protected ExpressAdConfig(String adName, String name, Map<String, ?> map) {
        super(adName, name, map);
    }

    public static ExpressAdConfig create(String adName, String name, Map<String, ?> map) {
        // A null or empty map yields null rather than a config; ExpressAdCache treats that as no
        // such placement and does not cache it.
        return (map == null || map.size() == 0) ? null : new ExpressAdConfig(adName, name, map);
    }
}
