/*
 * Singleton that supplies per-installation identifiers: a random UUID kept in private shared
 * preferences, plus a device id and a device flag taken from helper classes. The UUID is generated
 * on the first request, saved, and cached in memory, so later calls in the same process skip
 * preferences.
 */
package net.vallara.trident.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import com.tormerio.app.framework.AppFramework;

import net.vallara.trident.util.DeviceUtils;

public class InstallationInfo {

    private final String prefsName = "PREFS_AP_TRIDENT";
    private final String uuidKey = "app.installation.uuid";

    private SharedPreferences prefs;
    private String installationId;

    private Boolean cachedFlag = null;

    /**
     * The JVM initializes this holder, and so the single instance, once, on the first getInstance
     * call.
     */
    private static class InstanceHolder {
        private static final InstallationInfo INSTANCE = new InstallationInfo();
    }

    private InstallationInfo() {
    }

    public static InstallationInfo getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String getDeviceId(Context context) {
        return AppFramework.getDefaultId();
    }

    public Boolean getDeviceFlag(Context context) {
        return DeviceUtils.getDeviceFlag(context);
    }

    public String getInstallationId(Context context) {
        // A missing or empty stored value counts as absent and is replaced by a new UUID; apply
        // saves in the background while the field holds the id at once.
        if (TextUtils.isEmpty(installationId)) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String id = prefs.getString(uuidKey, "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(uuidKey, id).apply();
            }
            installationId = id;
        }
        return installationId;
    }

}
