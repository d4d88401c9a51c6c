/*
 * Wraps one vendor entry's config map and reads its fields on demand through MapValues, with a
 * fallback for each missing key; only the ad type, expiry and refresh interval are held in fields.
 * The factories return null for a null map, so callers get either no placement or one whose map is
 * non-null. Adapters set the expiry, and optionally a default refresh interval, through
 * setCacheDefaults and its aliases, and AcbAd reads the expiry when an ad is built. Most of the
 * other getters are aliases of a few readers.
 */
package net.vallara.ads.base;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.concurrent.MapValues;
import net.vallara.ads.config.PlacementConfig;

/**
 * 广告池中的一个厂商配置(mixingPool[].idsList[] 中的一项):厂商名 + 广告位 id
 * <pre>
 * { "name": "FacebookBanner", "ids": ["..."], "cpm": 1.0, "weight": 1.0, "count": 1 }
 * </pre>
 */
public class AcbAdPlacement {

    protected final Map<String, Object> configMap;
    protected final String placementName;
    protected final PlacementConfig.VendorCommonConfig cacheConfig;
    private String adType;

    private int expireSeconds;
    private int refreshInterval;

    protected AcbAdPlacement(Map<String, ?> configMap, String placementName, PlacementConfig.VendorCommonConfig cacheConfig) {
        // Unchecked cast: the map is kept as given, not copied here, so later changes to it show
        // through every getter.
        this.configMap = configMap != null ? (Map<String, Object>) configMap : new HashMap<String, Object>();
        this.placementName = placementName;
        this.cacheConfig = cacheConfig;
        // The ad type comes from the cache config; fromMap overrides it when there is none.
        this.adType = cacheConfig != null ? cacheConfig.getAdType() : "";
        // Read once here; setDefaultExpressConfig may later replace it, still preferring this same
        // key over its default.
        this.refreshInterval = MapValues.getInt(this.configMap, 0, "refreshInterval");
    }

    public static AcbAdPlacement create(Map<String, ?> configMap, String placementName, PlacementConfig.VendorCommonConfig cacheConfig) {
        // A null config means no placement at all, and every factory goes through this check.
        if (configMap == null) {
            return null;
        }
        return new AcbAdPlacement(configMap, placementName, cacheConfig);
    }

    /**
     * 被聚合的子厂商配置
     */
    public static AcbAdPlacement fromMap(Map configMap, String placementName, String adType) {
        // There is no cache config, so the pre-caching flags read false for these sub-vendor
        // entries.
        AcbAdPlacement placement = create(configMap, placementName, null);
        if (placement != null) {
            placement.adType = adType;
        }
        return placement;
    }

    public static AcbAdPlacement create(Map configMap, int priority, int order) {
        return create(configMap, null, null);
    }

    public static AcbAdPlacement create(Map configMap, Map<String, ?> extras, int timeout) {
        return create(configMap, null, null);
    }

    // names

    public String getName() {
        return MapValues.getString(configMap, "", "name");
    }

    public String getVendorName() {
        return getName();
    }

    public String getSourceName() {
        return getName();
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getThemeName() {
        return placementName;
    }

    public String getAdType() {
        return adType;
    }

    public AcbAdPlacement getVendor() {
        return this;
    }

    public AcbAdPlacement getVendorConfig() {
        return this;
    }

    public AcbAdPlacement getConfig() {
        return this;
    }

    public AcbAdPlacement getAdapter() {
        return this;
    }

    public AcbAdPlacement getSourceConfig() {
        return this;
    }

    // ids

    public String[] getIds() {
        // Each element is turned into text, so ids [123, "abc"] give {"123", "abc"}. A missing
        // list gives an empty array, never null.
        List<?> ids = MapValues.getList(configMap, "ids");
        if (ids == null) {
            return new String[0];
        }
        String[] result = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = String.valueOf(ids.get(i));
        }
        return result;
    }

    public String[] getPlacementIds() {
        return getIds();
    }

    public String[] getUnitIds() {
        return getIds();
    }

    public String[] getSpaceIds() {
        return getIds();
    }

    public String getPlacementId() {
        String[] ids = getIds();
        // Returns the first id, or "" when there are none.
        return ids.length > 0 ? ids[0] : "";
    }

    // price

    public float getCpm() {
        return MapValues.getFloat(configMap, 0, "cpm");
    }

    public float getPrice() {
        return getCpm();
    }

    public float getWeight() {
        // Falls back to cpm: with cpm 1.5 and no "weight" key, the weight is 1.5.
        return MapValues.getFloat(configMap, getCpm(), "weight");
    }

    public int getAdCount() {
        // Defaults to one ad per request when "count" is absent.
        return MapValues.getInt(configMap, 1, "count");
    }

    public int getEventCount() {
        return getAdCount();
    }

    // raw config

    public Map<String, Object> getRawConfig() {
        return configMap;
    }

    public Map<String, Object> getConfigMap() {
        return configMap;
    }

    public Map<String, Object> getProperties() {
        return configMap;
    }

    public Map<String, Object> getParams() {
        return configMap;
    }

    public Map<String, Object> getSettings() {
        return configMap;
    }

    public Map<String, Object> getAttributes() {
        return configMap;
    }

    public Map<String, ?> getExtras() {
        return MapValues.getMap(configMap, "extras");
    }

    public int getTimeout() {
        // -1 marks an absent timeout.
        return MapValues.getInt(configMap, -1, "timeout");
    }

    public int getPriority() {
        return MapValues.getInt(configMap, 0, "priority");
    }

    public int getOrder() {
        return MapValues.getInt(configMap, 0, "order");
    }

    public String getContentUrl() {
        return MapValues.getString(configMap, "", "contentUrl");
    }

    public String getTestDeviceId() {
        return MapValues.getString(configMap, "", "testDeviceId");
    }

    /**
     * @param category 1 = app install, 2 = content
     */
    public boolean isCategoryEnabled(int category) {
        List<?> categories = MapValues.getList(configMap, "categories");
        // A missing list enables every category. Entries match in either number or string form, so
        // ["2"] enables category 2 but not category 1.
        return categories == null || categories.contains(category) || categories.contains(String.valueOf(category));
    }

    public boolean isPreCacheImage() {
        // Without a cache config, pre-caching is off.
        return cacheConfig != null && cacheConfig.isPreCacheImage();
    }

    public boolean isPreCacheVideo() {
        return cacheConfig != null && cacheConfig.isPreCacheVideo();
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * 广告有效期(秒),0 表示不过期
     */
    public int getExpireSeconds() {
        return expireSeconds;
    }

    // adapter defaults: (广告有效期 秒, -, -[, 刷新间隔 秒])

    public void setCacheDefaults(int expireSeconds, int a, int b) {
        // Only the expiry is stored. It stays 0, meaning no expiry, until an adapter calls one of
        // these setters.
        this.expireSeconds = expireSeconds;
    }

    public void setDefaultConfig(int expireSeconds, int a, int b) {
        setCacheDefaults(expireSeconds, a, b);
    }

    public void setCacheConfig(int expireSeconds, int a, int b) {
        setCacheDefaults(expireSeconds, a, b);
    }

    public void setLoadSettings(int expireSeconds, int a, int b) {
        setCacheDefaults(expireSeconds, a, b);
    }

    public void setCacheParams(int expireSeconds, int a, int b) {
        setCacheDefaults(expireSeconds, a, b);
    }

    public void setRequestParams(int expireSeconds, int a, int b) {
        setCacheDefaults(expireSeconds, a, b);
    }

    public void setLoadParams(int expireSeconds, int a, int b) {
        setCacheDefaults(expireSeconds, a, b);
    }

    public void setRewardLoadConfig(int expireSeconds, int a, int b) {
        setCacheDefaults(expireSeconds, a, b);
    }

    public void setDefaultExpressConfig(int expireSeconds, int a, int b, int refreshInterval) {
        setCacheDefaults(expireSeconds, a, b);
        // The config's own refreshInterval wins, and the argument is only the fallback: config 30
        // with argument 60 gives 30, and no key gives 60.
        this.refreshInterval = MapValues.getInt(configMap, refreshInterval, "refreshInterval");
    }

    public void setLoadConfig(int expireSeconds, int a, int b, int refreshInterval) {
        setDefaultExpressConfig(expireSeconds, a, b, refreshInterval);
    }

    public String getDescription() {
        // Lists name, placement name, ids and cpm, as in "{Name, placement=p, ids=[a, b],
        // cpm=1.0}".
        return "{" + getName() + ", placement=" + placementName + ", ids=" + Arrays.toString(getIds()) + ", cpm=" + getCpm() + "}";
    }

    public String getDebugInfo() {
        return getDescription();
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
