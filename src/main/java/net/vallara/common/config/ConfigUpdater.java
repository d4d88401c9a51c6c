package net.vallara.common.config;

/**
 * Refreshes the app config from its remote source after something it depends on (the attribution) changed.
 * This app's config is only the asset AppFramework loads; there is no remote source to fetch again.
 */
public class ConfigUpdater {

    public static void refresh() {
    }
}
