/*
 * Returns this device's sampling value in [0, 1). The stored string is parsed, and when it is
 * missing or unparsable a new random value is generated, stored as a string and returned. Later
 * calls then read the same number. Synchronized so that concurrent first calls in one process do
 * not store two values.
 */
package net.vallara;

import net.vallara.ads.common.preference.PrefsManager;

/**
 * 本设备的抽样值,[0, 1),首次取时随机生成并保存
 */
public class AcbAdsProvider {

    private static final String PREF_KEY_SAMPLING_VALUE = "PREF_KEY_ADS_SAMPLING_VALUE";

    public static synchronized float getSamplingValue() {
        String value = PrefsManager.getInstance().getString(PREF_KEY_SAMPLING_VALUE, "");
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            float sampling = (float) Math.random();
            PrefsManager.getInstance().putString(PREF_KEY_SAMPLING_VALUE, String.valueOf(sampling));
            return sampling;
        }
    }
}
