package net.vallara.ads.config;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AdPolicy;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.concurrent.MapValues;

/**
 * Settings for one placement, read once from a config map; nested classes parse sub-maps and clamp
 * bad numbers.
 */
public class PlacementConfig {
    private String placementName;
    private PreloadConfig preloadConfig;
    private RetryConfig preemptionConfig;
    private LoadStrategyConfig loadStrategyConfig;
    private VendorCommonConfig cacheConfig;
    private PoolConfig poolConfig;
    private StandbyConfig standbyConfig;

    private boolean deDuplicate;
    private boolean preloadDone;
    private boolean preloadOnlyInWifi;
    private boolean packageFilter;
    private boolean strictMinShowTime;

    private boolean loaderDeDuplicate;

    /**
     * init is overridable and runs inside this constructor, so a subclass override runs before
     * that subclass's field initializers.
     */
    protected PlacementConfig(String cacheName,String placementName, Map<String, ?> configMap) {
        this.placementName = placementName;
        init(cacheName,this.placementName, configMap);
    }

    /**
     * Returns true when the item should be dropped. A non-empty <key>Filter list keeps only
     * strings starting with one of its prefixes and takes precedence over <key>Exception;
     * otherwise exception prefixes drop matches. Matching ignores case and skips non-string
     * entries. E.g. osVersionFilter ["5","6"]: "6.0.1" is kept, "7.0" is dropped. comparedStr must
     * not be null.
     */
    private static boolean matchesFilter(Map<String, ?> config, String filterKey, String comparedStr) {
        String filters = filterKey + "Filter";
        String exceptions = filterKey + "Exception";

        comparedStr = comparedStr.toUpperCase(Locale.ENGLISH);

        List filterList = MapValues.getList(config, filters);
        List exceptionsList = MapValues.getList(config, exceptions);

        if (filterList != null && filterList.size() > 0) {
            for (Object filter : filterList) {
                if (filter instanceof String && comparedStr.startsWith(((String) filter).toUpperCase(Locale.ENGLISH))) {
                    // Found matching filter
                    return false;
                }
            }
            // No filter matched
            return true;
        } else if (exceptionsList != null && exceptionsList.size() > 0) {
            for (Object exception : exceptionsList) {
                if (exception instanceof String && comparedStr.startsWith(((String) exception).toUpperCase(Locale.ENGLISH))) {
                    // Found exception
                    return true;
                }
            }
        }

        // Do not filter
        return false;
    }

    /**
     * A null or empty map gives null rather than a config with all defaults.
     */
    public static PlacementConfig create(String adSource, String placementName, Map<String, ?> config) {
        if (config == null || config.size() == 0) {
            return null;
        }
        return new PlacementConfig(adSource, placementName, config);
    }

    /**
     * Hook for subclasses to supply their own cache config type.
     */
    protected VendorCommonConfig createCacheConfig(String cacheType, Map<String, ?> config) {
        return new VendorCommonConfig(cacheType, config);
    }

    protected PoolConfig createPoolConfig(String placementName, Map<String, ?> config, VendorCommonConfig cacheConfig) {
        return new PoolConfig(config, placementName, cacheConfig);
    }

    /**
     * Reads all placement settings from the config map.
     */
    protected void init(String cacheType, String placementNameId, Map<String, ?> config) {
        preloadDone = false;
        // Null when the "preload" map is absent; hasPreload reports this.
        preloadConfig = PreloadConfig.create(MapValues.getMap(config, "preload"));
        preemptionConfig =  new RetryConfig(MapValues.getMap(config, "preemption"));
        loadStrategyConfig = new LoadStrategyConfig(MapValues.getMap(config, "loadStrategy"));
        cacheConfig = createCacheConfig(cacheType, config);
        standbyConfig = new StandbyConfig(MapValues.getMap(config, "standby"));
        // Built after cacheConfig, which it passes to every ad placement it creates.
        poolConfig = createPoolConfig(placementNameId, config, cacheConfig);

        deDuplicate = MapValues.getBoolean(config, false, "deDuplicate");
        loaderDeDuplicate = MapValues.getBoolean(config, false, "loaderDeDuplicate");
        preloadOnlyInWifi = MapValues.getBoolean(config, false, "preloadOnlyInWifi");
        packageFilter = MapValues.getBoolean(config, false, "packageFilter");
        // Defaults to true, unlike the other flags.
        strictMinShowTime = MapValues.getBoolean(config, true, "strictMinShowTime");
    }

    public boolean isPackageFilter() {
        return packageFilter;
    }

    public boolean isPreloadOnlyInWifi() {
        return preloadOnlyInWifi;
    }

    public RetryConfig getPreemptionConfig() {
        return preemptionConfig;
    }

    public LoadStrategyConfig getLoadStrategyConfig() {
        return loadStrategyConfig;
    }

    public boolean isDeDuplicate() {
        return deDuplicate;
    }

    public boolean isLoaderDeDuplicate() {
        return loaderDeDuplicate;
    }

    public boolean isStrictMinShowTime() {
        return strictMinShowTime;
    }

    public PoolConfig getPoolConfig() {
        return poolConfig;
    }

    public PreloadConfig getPreloadConfig() {
        return preloadConfig;
    }

    public VendorCommonConfig getCacheConfig() {
        return cacheConfig;
    }

    public String getPlacementName() {
        return placementName;
    }

    public StandbyConfig getStandbyConfig() {
        return standbyConfig;
    }

    public boolean isPreloadDone() {
        return preloadDone;
    }

    public boolean hasPreload() {
        return preloadConfig != null;
    }

    @Override
    public String toString() {
        return super.toString() + ": { \n\tpreload=" + preloadConfig + "\n\tpoolConfig=" + poolConfig + "\n\tdeDuplicate=" + deDuplicate
                + "\n\tloaderDeDuplicate=" + loaderDeDuplicate + "\n\tpreloadOnlyInWifi=" + preloadOnlyInWifi + "\n\tpackageFilter=" + packageFilter
                + "\n\tstrictMinShowTime=" + strictMinShowTime + "\n}";
    }

    public static class PreloadConfig {

        public enum Strategy {
            SESSION, APP, INITIATIVE;

            private static final HashMap<String, Strategy> nameMap = new HashMap<>();

            static {
                // Keys are upper-cased names, so fromString matches regardless of case.
                for (Strategy t : values()) {
                    nameMap.put(t.toString().toUpperCase(Locale.ENGLISH), t);
                }
            }

            public static Strategy fromString(String str) {
                // str must not be null. Unknown or empty names fall back to SESSION and log an
                // analytics event.
                Strategy ret = nameMap.get(str.toUpperCase(Locale.ENGLISH));
                if (ret == null) {
                    ret = Strategy.SESSION;
                    FirebaseEventLogger.logFirebaseEvent("AcbAdEvent_StrategyEmpty", "strategy_empty", "strategy is empty");
                }
                return ret;
            }
        }

        private int inventory;
        private Strategy strategy;

        private PreloadConfig(Map<String, ?> config) {
            // A missing strategy reads as "", which yields SESSION and logs the event.
            strategy = Strategy.fromString(MapValues.getString(config, "", "strategy"));
            inventory = MapValues.getInt(config, 0, "inventory");
            // Negative counts clamp to 0.
            if(inventory < 0) inventory = 0;
        }

        static PreloadConfig create(Map<String, ?> config) {
            return config == null ? null : new PreloadConfig(config);
        }

        public Strategy getStrategy() {
            return strategy;
        }
        public int getInventory() {
            return inventory;
        }

        @Override
        public String toString() {
            return super.toString() + ": {\n\tinventory=" + inventory + "\n\tstrategy=" + strategy + "\n}";
        }
    }

    public static class RetryConfig {
        private int startDelayInSecond;
        private int roundGapInSecond;
        private int maxRetryNumber;
        private boolean enabled;

        private RetryConfig(Map<String, ?> config) {
            // Negative values revert to the defaults (20 s gap, 5 retries); a negative start delay
            // becomes 0. Zero is kept.
            roundGapInSecond = MapValues.getInt(config, 20, "roundGapInSecond");
            if (roundGapInSecond < 0) roundGapInSecond = 20;

            maxRetryNumber = MapValues.getInt(config, 5, "maxRetryNumber");
            if (maxRetryNumber < 0) maxRetryNumber = 5;

            startDelayInSecond = MapValues.getInt(config, 0, "startDelayInSecond");
            if (startDelayInSecond < 0) startDelayInSecond = 0;

            // The key is "enable", not "enabled"; absent means disabled.
            enabled = MapValues.getBoolean(config, false, "enable");
        }

        public int getRoundGapInSecond() {
            return roundGapInSecond;
        }

        public int getMaxRetryNumber() {
            return maxRetryNumber;
        }

        public int getStartDelayInSecond() {
            return startDelayInSecond;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class LoadStrategyConfig {
        private int count = 0;
        private int interval = 0;
        /**
         * Ignores the map; count and interval are always 0.
         */
        private LoadStrategyConfig(Map<String, ?> config) {
        }
        public int getCount() {
            return count;
        }
        public int getInterval() {
            return interval;
        }
    }

    public static class StandbyConfig {
        private int loadWaitTimeInMillisecond;
        private boolean enabled;

        private StandbyConfig(Map<String, ?> config) {
            // Absent gives 5000 ms, but a negative value clamps to 0, not to the default.
            loadWaitTimeInMillisecond = MapValues.getInt(config, 5000, "loadWaitTimeInMillisecond");
            if (loadWaitTimeInMillisecond < 0) loadWaitTimeInMillisecond = 0;

            enabled = MapValues.getBoolean(config, false, "enable");
        }

        public int getLoadWaitTimeInMillisecond() {
            return loadWaitTimeInMillisecond;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class VendorCommonConfig {
        private String adType;
        private boolean preCacheIcon;
        private boolean preCacheImage;
        private boolean preCacheVideo;
        private int delayClickableInMillisSecond;
        private boolean preloadTimeout;
        private AdPolicy policy;

        /**
         * adType receives the cacheType passed to PlacementConfig, which is its adSource argument.
         */
        protected VendorCommonConfig(String adType, Map<String, ?> config) {
            this.adType = adType;
            preCacheIcon = MapValues.getBoolean(config, false, "preCacheIcon");
            preCacheImage = MapValues.getBoolean(config, false, "preCacheImage");
            preCacheVideo = MapValues.getBoolean(config, false, "preCacheVideo");
            delayClickableInMillisSecond = MapValues.getInt(config, 0, "delayClickableInMillisSecond");
            preloadTimeout = MapValues.getBoolean(config, false, "preloadTimeout");
            policy = AdPolicy.create(MapValues.getMap(config, "policy"));
        }

        public boolean isPreCacheIcon() {
            return preCacheIcon;
        }

        public boolean isPreCacheImage() {
            return preCacheImage;
        }

        public boolean isPreCacheVideo() {
            return preCacheVideo;
        }

        public AdPolicy getPolicy() {
            return policy;
        }

        public boolean isPreloadTimeoutEnabled() {
            return preloadTimeout;
        }

        public String getAdType() {
            return adType;
        }

        @Override
        public String toString() {
            return "AcbvendorCommonConfig{" +
                    "isPreCacheIcon=" + preCacheIcon +
                    ", isPreCacheImage=" + preCacheImage +
                    ", isPreCacheVideo=" + preCacheVideo +
                    ", delayClickableInMillisSecond=" + delayClickableInMillisSecond +
                    '}';
        }

    }

    public static class PoolConfig {

        protected String placementName;

        private List<MixingPoolItem> mixingPoolItems;

        protected PoolConfig(Map<String, ?> config, String placementName, VendorCommonConfig cacheConfig) {
            this.placementName = placementName;
            init(config, placementName, cacheConfig);
        }

        /**
         * Drops items whose osVersion filters exclude this device's Android release and items that
         * createItem rejects, then sorts by weight, highest first.
         */
        private List<AcbAdPlacement> createItems(Map<String, ?> config, String itemsKey, VendorCommonConfig cacheConfig) {
            List items = MapValues.getList(config, itemsKey);
            List<AcbAdPlacement> acbAdPlacements = new ArrayList<>();

            String releaseVersion = android.os.Build.VERSION.RELEASE;
            if (items != null) {
                // Every entry must be a Map; any other element makes this cast throw
                // ClassCastException.
                for (Map item : (List<Map>) items) {
                    if (!PlacementConfig.matchesFilter(item, "osVersion", releaseVersion)) {
                        AcbAdPlacement acbAdPlacement = createItem(item, placementName, cacheConfig);
                        if (acbAdPlacement != null) {
                            acbAdPlacements.add(acbAdPlacement);
                        }
                    }
                }
            }

            // Collections.sort is stable, so equal weights keep config order; e.g. weights 3, 10,
            // 5 become 10, 5, 3.
            Collections.sort(acbAdPlacements, new Comparator<AcbAdPlacement>() {

                public int compare(AcbAdPlacement item1, AcbAdPlacement item2) {
                    return item2.getWeight() == item1.getWeight() ? 0 : item2.getWeight() > item1.getWeight() ? 1 : -1;
                }
            });
            return acbAdPlacements;
        }

        protected List<MixingPoolItem> createMixingPool(Map<String, ?> config, VendorCommonConfig cacheConfig) {
            List kpiList = MapValues.getList(config, "mixingPool");

            List<MixingPoolItem> items = new ArrayList<>();
            // A missing "mixingPool" gives an empty list, never null.
            if (kpiList != null) {

                for (Map kpiMap : (List<Map>) kpiList) {
                    List<AcbAdPlacement> acbAdPlacements = createItems(kpiMap, "idsList", cacheConfig);
                    items.add(new MixingPoolItem(kpiMap, acbAdPlacements));
                }
            }

            // Ascending priority, so lower values come first, e.g. 2, 0, 1 become 0, 1, 2; ties
            // keep config order.
            Collections.sort(items, new Comparator<MixingPoolItem>() {

                public int compare(MixingPoolItem item1, MixingPoolItem item2) {
                    return item2.getPriority() == item1.getPriority() ? 0 : item2.getPriority() > item1.getPriority() ? -1 : 1;
                }
            });
            return items;
        }

        /**
         * Called from the constructor before subclass fields are initialised.
         */
        protected void init(Map<String, ?> config, String placementName, VendorCommonConfig cacheConfig) {
            mixingPoolItems = createMixingPool(config, cacheConfig);
        }

        public String getPlacementName() {
            return placementName;
        }

        protected AcbAdPlacement createItem(Map<String, ?> idConfig, String placementName, VendorCommonConfig vendorCommonConfig) {
            return AcbAdPlacement.create(idConfig, placementName, vendorCommonConfig);
        }

        public List<MixingPoolItem> getMixingPoolItems() {
            return mixingPoolItems;
        }

        @Override
        public String toString() {
            return super.toString() + ": { \n\tmixingPoolItemList=" + mixingPoolItems + "\n}";
        }
    }

    public static class MixingPoolItem {
        private int priority;
        private int parallelCount;
        private int loadTimeoutInMillisecond;
        private List<AcbAdPlacement> items;

        public MixingPoolItem(Map<String, ?> config, List<AcbAdPlacement> items) {
            priority = MapValues.getInt(config, 0, "priority");
            // Absent gives -1, and negative values are not clamped.
            loadTimeoutInMillisecond = MapValues.getInt(config, -1, "loadTimeoutInMillisecond");
            this.items = items;
            parallelCount = MapValues.getInt(config, 1, "parallelCount");
            // Zero or negative becomes 1.
            if (parallelCount <= 0) {
                parallelCount = 1;
            }
        }

        public int getPriority() {
            return priority;
        }

        public int getParallelCount() {
            return parallelCount;
        }

        public int getLoadTimeoutInMillisecond() {
            return loadTimeoutInMillisecond;
        }

        public List<AcbAdPlacement> getItems() {
            return items;
        }
    }

}
