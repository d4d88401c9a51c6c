/*
 * Holds static, process-wide state for a quick-switch list of four LED apps, indexed 0 Washer, 1
 * Panel, 2 Button and 3 Color across every parallel array. A caller sets appDescription and calls
 * loadDescriptions() to fill descriptions and appUrls. It then calls initItems() to build one
 * LedItem per index, and finally checkInstalledApps() to enable the items whose apps are
 * installed. initItems() reads descriptions, so running it first leaves every name null, and
 * checkInstalledApps() needs items to exist. Config values arrive as nested Maps and Lists whose
 * types are checked only by casts, so wrong shapes surface as caught exceptions or null entries.
 */
package com.tormerio.quickswitch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tormerio.commons.settings.Logger;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.LedItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QuickSwitchConfig {
    /**
     * Filled by loadDescriptions(); index i matches packageNames[i], activityNames[i],
     * iconResIds[i] and iconMaskResIds[i].
     */
    public static String[] descriptions = new String[4];
    public static String[] appUrls = new String[4];

    public static ArrayList<LedItem> items;
    public static LedItem currentItem;
    public static Map<String, Object> appDescription;
    public static String appName;

    /**
     * String resource ids, resolved with the context in initItems(); each resolved package name
     * becomes that item's extra.
     */
    public static int[] packageNames = new int[]{
            R.string.washerled_packagename,
            R.string.panelled_packagename,
            R.string.buttonled_packagename,
            R.string.colorled_packagename
    };

    public static int[] activityNames = new int[]{
            R.string.washerled_activityname,
            R.string.panelled_activityname,
            R.string.buttonled_activityname,
            R.string.colorled_activityname
    };

    public static int[] iconResIds = new int[]{
            R.drawable.flashlight_quickswitch_washer,
            R.drawable.flashlight_quickswitch_panel,
            R.drawable.flashlight_quickswitch_button,
            R.drawable.flashlight_quickswitch_color
    };

    public static int[] iconMaskResIds = new int[]{
            R.drawable.flashlight_quickswitch_washer_mask,
            R.drawable.flashlight_quickswitch_panel_mask,
            R.drawable.flashlight_quickswitch_button_mask,
            R.drawable.flashlight_quickswitch_color_mask
    };

    /**
     * Returns the value for key as a plain String. When the value is a Map of language codes to
     * text, it returns the entry for the default locale's language, falling back to "en". Example:
     * language "de" and map {"en":"Lamp"} give "Lamp". A null map, a missing key, another value
     * type or a map with neither language gives null.
     */
    public static String getLocalizedString(Map<String, Object> description, String key) {
        String str = null;
        if (description != null && description.containsKey(key)) {
            Object value = description.get(key);
            if (value instanceof String) {
                str = (String) value;
            } else if (value instanceof Map) {
                Map<String, String> map = (Map<String, String>) value;
                String lang = Locale.getDefault().getLanguage();
                if(map.containsKey(lang)){
                    str = map.get(lang);
                }else{
                    str = map.get("en");
                }
            }
        }

        return str;
    }

    /**
     * Picks the first entry of Conditions.Regional whose Regions list contains the default
     * locale's country code, otherwise Conditions.Default, otherwise null. Example: country "FR"
     * with Regional [{Regions:["US"]},{Regions:["FR","BE"]}] returns the second entry. config must
     * be non-null.
     */
    public static Map<String, Object> getRegionalConfig(Map<String, Object> config) {
        String currentCountry = Locale.getDefault().getCountry();
        if (config.containsKey("Conditions")) {
            // A non-Map Conditions value throws ClassCastException here, outside the try.
            Map<String, Object> conditions = (Map<String, Object>) config.get("Conditions");
            try {
                List<Map<String, Object>> regionList = (List<Map<String, Object>>) conditions.get("Regional");
                if (regionList != null) {
                    Iterator<Map<String, Object>> it = regionList.iterator();
                    while (it.hasNext()) {
                        Map<String, Object> configItem = it.next();
                        List<String> regions = (List<String>) configItem.get("Regions");
                        if (regions != null && regions.contains(currentCountry)) {
                            return configItem;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (conditions.containsKey("Default")) {
                return (Map<String, Object>) conditions.get("Default");
            }
        }

        return null;
    }

    public static void loadDescriptions() {
        if (appDescription == null) {
            Logger.debug("appDescription is null");
            return;
        }

        // A missing key gives a null item; the get below then throws inside the try, so the URL
        // becomes null, and getLocalizedString(null, ...) yields a null description.
        Map<String, Object> item = (Map<String, Object>) appDescription.get("Washer");
        try {
            // A non-String AppURL throws ClassCastException and is likewise stored as null.
            appUrls[0] = (String) item.get("AppURL");
        } catch (Exception ex) {
            ex.printStackTrace();
            appUrls[0] = null;
        }

        descriptions[0] = getLocalizedString(item, "Description");
        Logger.debug("ihsquickswitch", "description is" + descriptions[0]);
        item = (Map<String, Object>) appDescription.get("Panel");
        try {
            appUrls[1] = (String) item.get("AppURL");
        } catch (Exception ex) {
            ex.printStackTrace();
            appUrls[1] = null;
        }
        descriptions[1] = getLocalizedString(item, "Description");
        Logger.debug("ihsquickswitch", "description is" + descriptions[1]);
        item = (Map<String, Object>) appDescription.get("Button");
        try {
            appUrls[2] = (String) item.get("AppURL");
        } catch (Exception ex) {
            ex.printStackTrace();
            appUrls[2] = null;
        }
        descriptions[2] = getLocalizedString(item, "Description");
        Logger.debug("ihsquickswitch", "description is" + descriptions[2]);
        item = (Map<String, Object>) appDescription.get("Color");
        try {
            appUrls[3] = (String) item.get("AppURL");
        } catch (Exception ex) {
            ex.printStackTrace();
            appUrls[3] = null;
        }
        descriptions[3] = getLocalizedString(item, "Description");
        Logger.debug("ihsquickswitch", "description is" + descriptions[3]);
    }


    public static void initItems(Context context) {
        // Clearing empties the old list for anyone still holding that reference before a fresh
        // list replaces it.
        if (items != null) {
            items.clear();
        }
        items = null;
        items = new ArrayList<LedItem>();

        for (int i = 0; i < 4; i++) {
            // currentItem is left pointing at the last item built, index 3.
            currentItem = new LedItem();
            // Null when loadDescriptions() has not run or found no description.
            String name = descriptions[i];
            currentItem.setName(name);
            String packageName = context.getResources().getString(packageNames[i]);
            currentItem.setExtra(packageName);
            currentItem.setIconRes(iconResIds[i]);
            currentItem.setMaskRes(iconMaskResIds[i]);

            // Index 2 is always enabled with the exist icon; the others start disabled with the
            // install icon until checkInstalledApps() finds them.
            if (i == 2) {// installed
                currentItem.setInstallRes(R.drawable.flashlight_quickswitch_exist);
                currentItem.setEnabled(true);
            } else {
                currentItem.setInstallRes(R.drawable.flashlight_quickswitch_install);
                currentItem.setEnabled(false);
            }
            items.add(currentItem);
        }
    }

    public static void checkInstalledApps(final Context context) {
        // Scans on a background thread and updates the shared items from it; count belongs to this
        // thread object and tallies matches.
        new Thread() {
            int count = 0;

            @Override
            public void run() {
                super.run();
                PackageManager packageManager = context.getPackageManager();

                // GET_UNINSTALLED_PACKAGES also lists packages removed while keeping their data.
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                for (ApplicationInfo app : installedApplications) {
                    // Only indices 1, 0 and 3 are checked, so three matches mean all have been
                    // found and the scan stops early.
                    if (count >= 3) {
                        return;
                    }

                    // Package names are compared ignoring case; an item already enabled is
                    // skipped, so each counts once.
                    if (!items.get(1).isEnabled() && items.get(1).getExtra().equalsIgnoreCase(app.packageName)) {
                        items.get(1).setEnabled(true);
                        items.get(1).setInstallRes(R.drawable.flashlight_quickswitch_exist);
                        count++;
                    }
                    if (count >= 3) {
                        return;
                    }
                    if (!items.get(0).isEnabled() && items.get(0).getExtra().equalsIgnoreCase(app.packageName)) {
                        items.get(0).setEnabled(true);
                        items.get(0).setInstallRes(R.drawable.flashlight_quickswitch_exist);
                        count++;
                    }

                    if (count >= 3) {
                        return;
                    }
                    if (!items.get(3).isEnabled() && items.get(3).getExtra().equalsIgnoreCase(app.packageName)) {
                        items.get(3).setEnabled(true);
                        items.get(3).setInstallRes(R.drawable.flashlight_quickswitch_exist);
                        count++;
                    }

                }

            }
        }.start();
    }
}
