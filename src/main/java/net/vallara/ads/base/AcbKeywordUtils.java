/*
 * Builds a comma-separated "key:value" keyword string from the placement's adKeywords map in
 * AdsConfig, in the map's iteration order. A null or empty map gives "".
 */
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.base.config.AdsConfig;

/**
 * MoPub 关键词("k1:v1,k2:v2"),没有时为 ""
 */
public class AcbKeywordUtils {

    public static String getKeywords(String placementName) {
        return toKeywords(AdsConfig.getMap("adKeywords", placementName));
    }

    public static String toKeywords(Map<String, ?> extras) {
        StringBuilder builder = new StringBuilder();
        if (extras != null) {
            for (Map.Entry<String, ?> entry : extras.entrySet()) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                // For example, a map {age=20, sex=m} gives "age:20,sex:m". Values go through
                // append(Object), so a null value becomes "null".
                builder.append(entry.getKey()).append(':').append(entry.getValue());
            }
        }
        return builder.toString();
    }
}
