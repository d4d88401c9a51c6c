package com.tormerio.app.framework.inner;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.config.ConfigManager;

/**
 * Build flags read by VersionInfo: an internal build is a debuggable one; experimental is set in the app config.
 */
public class InnerSettings {

    public static boolean isInternalBuild() {
        return AppFramework.isDebugging();
    }

    public static boolean isExperimental() {
        return ConfigManager.getBoolean(false, "libFramework", "Experimental");
    }
}
