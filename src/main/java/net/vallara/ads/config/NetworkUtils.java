/*
 * Static helpers for checking connectivity through the application context and for searching an ad
 * list by equality.
 */
package net.vallara.ads.config;

import android.net.NetworkInfo;

import java.util.Iterator;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.concurrent.AppContext;

public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Matches with equals. A null list or a null ad gives false.
     */
    public static boolean containsAd(List<AcbAd> ads, AcbAd ad) {

        if (ads == null || ad == null) {
            return false;
        }

        Iterator<AcbAd> iterator = ads.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(ad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure, including a missing service, is swallowed and yields null, which
     * isNetworkAvailable reads as no connection.
     */
    public static NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = null;
        try {
            info = ((android.net.ConnectivityManager) AppContext.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
        } catch (Throwable th) {
        }
        return info;
    }
}
