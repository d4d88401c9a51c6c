/*
 * Chooses a URL by the device's screen width class. It uses either one URL for every size or
 * separate small, normal and large URLs, and falls back to the default URL when the entry for the
 * current size is empty.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SizedUrls {
    private static ScreenSize cachedScreenSize = null;
    private String defaultUrl;
    private Map<ScreenSize, String> urls;

    private enum ScreenSize {
        SMALL,
        NORMAL,
        LARGE
    }

    /**
     * Leaves the map empty, so getUrl always returns defaultUrl.
     */
    SizedUrls(String defaultUrl) {
        this.urls = new HashMap<>();
        this.defaultUrl = defaultUrl;
    }

    /**
     * defaultUrl stays null here, so an empty entry for the current size makes getUrl return null.
     */
    SizedUrls(String smallUrl, String normalUrl, String largeUrl) {
        this.urls = new HashMap<>();
        this.urls.put(ScreenSize.SMALL, smallUrl);
        this.urls.put(ScreenSize.NORMAL, normalUrl);
        this.urls.put(ScreenSize.LARGE, largeUrl);
    }

    // The screen size is resolved once and shared by all instances.
    private ScreenSize getScreenSize(Context context) {
        if (cachedScreenSize == null) {
            int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
            // A width of 0 means the width is undefined and is treated as NORMAL. Otherwise, for
            // example, 320dp is SMALL, 360dp is NORMAL and 411dp is LARGE.
            if (screenWidthDp == 0) {
                cachedScreenSize = ScreenSize.NORMAL;
            } else if (screenWidthDp <= 340) {
                cachedScreenSize = ScreenSize.SMALL;
            } else if (screenWidthDp <= 380) {
                cachedScreenSize = ScreenSize.NORMAL;
            } else {
                cachedScreenSize = ScreenSize.LARGE;
            }
        }
        return cachedScreenSize;
    }

    String getUrl(Context context) {
        String url = this.urls.get(getScreenSize(context));
        return TextUtils.isEmpty(url) ? this.defaultUrl : url;
    }
}
