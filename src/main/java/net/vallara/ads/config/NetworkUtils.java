package net.vallara.ads.config;

import android.net.NetworkInfo;

import java.util.Iterator;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.concurrent.AppContext;

public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean containsAd(List<Ad> ads, Ad ad) {

        if (ads == null || ad == null) {
            return false;
        }

        Iterator<Ad> iterator = ads.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(ad)) {
                return true;
            }
        }
        return false;
    }

    public static NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = null;
        try {
            info = ((android.net.ConnectivityManager) AppContext.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
        } catch (Throwable th) {
        }
        return info;
    }
}
