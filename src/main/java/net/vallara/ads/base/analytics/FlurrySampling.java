/*
 * Gives each device a persistent random bucket from 1 to 100 and counts it as sampled when the
 * bucket is at or below the configured flurrySamplingRate, 10 by default.
 */
package net.vallara.ads.base.analytics;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.preference.PrefsManager;

public class FlurrySampling {
    private static int deviceSamplingRate = -1;
    private static int defaultSamplingRate = 10; // default sampling rate is 10%

    public static void initDeviceSampling() {
        deviceSamplingRate = PrefsManager.getInstance().getInt("PREF_KEY_FLURRY_DEVICE_SAMPLING", -1);
        if (deviceSamplingRate <= 0) {
            // Math.random() * 100 truncates to 0 through 99 and the +1 shifts it to 1 through 100,
            // so with rate 10 buckets 1 to 10 are sampled.
            deviceSamplingRate = (int) (Math.random() * 100) + 1;
            PrefsManager.getInstance().putInt("PREF_KEY_FLURRY_DEVICE_SAMPLING", deviceSamplingRate);
        }
    }

    public static boolean isDeviceSampled() {
        // Before initDeviceSampling runs, the bucket is still -1, so this returns false.
        return deviceSamplingRate > 0 && deviceSamplingRate <= AdsConfig.getInt(defaultSamplingRate, new String[]{"flurrySamplingRate"});
    }
}
