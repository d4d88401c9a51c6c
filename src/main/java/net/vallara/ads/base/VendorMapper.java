/*
 * Splits a vendor name into a platform and an ad type, ignoring case. It matches a known platform
 * prefix and then requires the remainder to equal a known type exactly. Results use the spelling
 * from the tables, e.g. "smaatovideointerstitial" gives ("Smaatovideo", "Interstitial").
 */
package net.vallara.ads.base;

import android.text.TextUtils;
import android.util.Pair;

import java.util.Locale;

/**
 * 厂商名(不分大小写,如 "FacebookBanner" / "smaatovideointerstitial")到 (平台, 广告类型) 的对应
 */
public class VendorMapper {

    private static final String[] PLATFORMS = {"Admob", "Amazon", "Dfp", "Facebook", "Inneractive", "Mopub", "Smaatovideo", "Smaato"};
    private static final String[] TYPES = {"Banner", "Interstitial", "Native", "RewardedVideo"};

    /**
     * 没有厂商支持竞价(BidAdapter)
     */
    public static boolean isBiddingVendor(String vendorName) {
        return false;
    }

    /**
     * @return (平台, 广告类型);不认识的厂商为 (vendor, "")
     */
    public static Pair<String, String> parseVendor(String vendor) {
        if (TextUtils.isEmpty(vendor)) {
            return new Pair<>("", "");
        }
        // Locale.ENGLISH keeps the lowercasing the same on every device locale, so "Inneractive"
        // still matches under a Turkish locale.
        String lowerName = vendor.toLowerCase(Locale.ENGLISH);
        for (String platform : PLATFORMS) {
            String lowerPlatform = platform.toLowerCase(Locale.ENGLISH);
            if (lowerName.startsWith(lowerPlatform)) {
                String type = lowerName.substring(lowerPlatform.length());
                for (String t : TYPES) {
                    if (t.toLowerCase(Locale.ENGLISH).equals(type)) {
                        return new Pair<>(platform, t);
                    }
                }
            }
        }
        // A name that matches no platform-type pair, such as "FacebookVideo", comes back unchanged
        // with an empty type.
        return new Pair<>(vendor, "");
    }
}
