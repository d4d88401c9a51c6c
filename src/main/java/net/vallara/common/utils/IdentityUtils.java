/*
 * Supplies a per-install identifier that is cached in memory and persisted in the
 * "framework_application" preferences. getUniqueId returns the cached or stored value. Otherwise
 * it derives one from the advertising ID, falls back to AppFramework.getDefaultId(), and commits
 * the result. requestUniqueId answers at once from the cache, or runs getUniqueId on a new thread
 * and posts the result to the calling thread's Handler.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.settings.PreferenceManager;

/**
 * 标识相关工具
 */
public class IdentityUtils {

    /**
     * An empty string is cached after a failed lookup too, so a failure is not retried within the
     * process.
     */
    private static String advertisingId = null;
    private static String uniqueId = null;

    public static String getUniqueId() {
        if (!TextUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }
        uniqueId = PreferenceManager.createWithName(AppFramework.getApplication(), "framework_application")
                .readString("hs.app.application.uniqueId", "");

        if (TextUtils.isEmpty(uniqueId)) {
            String id = getAdvertisingId(AppFramework.getApplication());
            if (TextUtils.isEmpty(id)) {
                id = AppFramework.getDefaultId();
            }
            // Storage is read again just before writing, so an ID committed by another caller in
            // the meantime wins over the freshly derived one.
            String idInStorage = PreferenceManager.createWithName(AppFramework.getApplication(), "framework_application").readString("hs.app.application.uniqueId", "");
            if (TextUtils.isEmpty(idInStorage)) {
                uniqueId = id;
                PreferenceManager.createWithName(AppFramework.getApplication(), "framework_application").commitString("hs.app.application.uniqueId", uniqueId);
            } else {
                uniqueId = idInStorage;
            }
        }
        return uniqueId;
    }

    public static String getAdvertisingId(Context context) {
        if (advertisingId != null) {
            return advertisingId;
        }
        try {
            // getAdvertisingIdInfo blocks and may not run on the main thread, which is why
            // requestUniqueId uses a worker thread. Any Throwable is caught and logged.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (adInfo != null) {
                advertisingId = adInfo.getId();
            }
        } catch (Throwable t) {
            AppLogger.debug(t.toString());
        }
        if (advertisingId == null) {
            advertisingId = "";
        }
        return advertisingId;
    }

    public static void requestUniqueId(final AppFramework.Callback callback) {
        if (!TextUtils.isEmpty(uniqueId)) {
            if (callback != null) {
                callback.onResult(uniqueId);
            }
            return;
        } else {
            // new Handler() binds to the calling thread's Looper, so the caller must be on a
            // thread that has one, such as the main thread.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String id = IdentityUtils.getUniqueId();
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(id);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
