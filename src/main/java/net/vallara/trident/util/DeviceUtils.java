package net.vallara.trident.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceUtils {

    // The device's "limit ad tracking" setting; null when Google Play services can't tell (or on the main thread).
    public static Boolean getDeviceFlag(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (Throwable e) {
            return null;
        }
    }
}
