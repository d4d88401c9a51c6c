/*
 * Reads remote-config and IP-locale settings from a JSON asset that is loaded into a cached map on
 * first use. Each getter looks up a libCommons, section and key path through MapValues.getString.
 * getServerSigKeyName adds a "remoteconfig_" prefix to the value it finds. loadSettingsMap is the
 * one place the asset is read, and every getter goes through it.
 */
package com.tormerio.commons.settings;

import java.util.Map;

import com.tormerio.app.framework.AppFramework;

import net.vallara.ads.common.concurrent.AssetJsonLoader;
import net.vallara.ads.common.concurrent.MapValues;

public class RemoteConfigKeys {
    /**
     * volatile, so a map published inside the synchronized block is fully visible to threads that
     * read it in the unlocked check.
     */
    private static volatile Map<String, ?> settingsCache;
    public static String getServerSigKeyName() {
        return "remoteconfig_" + MapValues.getString(loadSettingsMap(), "", "libCommons", "RemoteConfig", "PlistServerSigKey");
    }

    public static String getServerHashKey() {
        return MapValues.getString(loadSettingsMap(), "", "libCommons", "RemoteConfig", "PlistServerHashKey");
    }

    public static String getServerEncryptionKey() {
        return MapValues.getString(loadSettingsMap(), "", "libCommons", "RemoteConfig", "PlistServerEncryptionKey");
    }

    public static String getServerEncryptionKeyVersion() {
        return MapValues.getString(loadSettingsMap(), "", "libCommons", "RemoteConfig", "PlistServerEncryptionKeyVersion");
    }

    public static String getIpLocaleServerUrl() {
        return MapValues.getString(loadSettingsMap(), "", "libCommons", "IPLocaleManager", "IPLocaleServerURL");
    }

    public static String getIpLocaleKey() {
        return MapValues.getString(loadSettingsMap(), "", "libCommons", "IPLocaleManager", "IPLocaleKey");
    }

    private static Map<String, ?> loadSettingsMap() {
        // Double-checked locking: once the map is loaded, the unlocked check skips
        // synchronisation. The second check inside the lock stops two threads that both saw null
        // from loading twice. If the loader returns null, the next call tries the load again.
        if (null == settingsCache) {
            synchronized (RemoteConfigKeys.class) {
                if (null == settingsCache) {
                    long tempTime = System.currentTimeMillis();
                    settingsCache = AssetJsonLoader.loadFromAssets(AppFramework.getAppContext().getAssets(), "9d4b749d32898add");
                    // Logs how long the asset load took, in milliseconds.
                    Logger.debug("LibStorageUtils", "" + (System.currentTimeMillis() - tempTime));
                }
            }
        }
        return settingsCache;
    }
}
