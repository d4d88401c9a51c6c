/*
 * Checks QuickSwitchConfig, which builds a grid of app cells from the FlashlightQuickSwitch
 * section of the app config and picks conditions and titles by region and language. The tests
 * write its static appDescription and appName fields. They then call loadDescriptions and
 * initItems, plus checkInstalledApps where install state matters. Locale-dependent cases change
 * the default locale, and the After method restores it.
 */
package com.tormerio.quickswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.iphonease.ledflashlight.button.R;
import com.tormerio.commons.config.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuickSwitchConfigTest {
    /**
     * Captured when the test instance is built, before any test changes the default locale.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> quickSwitch() {
        // Unchecked casts walk the config map down through Application to FlashlightQuickSwitch.
        return (Map<String, Object>) ((Map<String, Object>) ConfigManager.getConfigMap().get("Application")).get("FlashlightQuickSwitch");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gridAndConditionsComeFromTheConfig() throws Exception {
        // Installing a package with the panel's name is meant to let one cell count as installed.
        PackageInfo panel = new PackageInfo();
        panel.packageName = "com.surpax.ledflashlight.panel";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(panel);

        QuickSwitchConfig.appDescription = (Map<String, Object>) quickSwitch().get("Apps");
        QuickSwitchConfig.appName = QuickSwitchConfig.getLocalizedString(quickSwitch(), "Title");
        QuickSwitchConfig.loadDescriptions();
        QuickSwitchConfig.initItems(RuntimeEnvironment.getApplication());
        QuickSwitchConfig.checkInstalledApps(RuntimeEnvironment.getApplication());

        assertEquals("More LED Flashlights", QuickSwitchConfig.appName);
        assertEquals("Washer LED", QuickSwitchConfig.items.get(0).getName());
        assertTrue(QuickSwitchConfig.items.get(2).isEnabled());
        // Cell 1's install icon may change only after checkInstalledApps has done its work, so
        // this waits up to 100 × 20 ms, about two seconds, for the installed drawable.
        for (int i = 0; i < 100 && QuickSwitchConfig.items.get(1).getInstallRes() != R.drawable.flashlight_quickswitch_exist; i++) {
            Thread.sleep(20);
        }
        assertTrue(QuickSwitchConfig.items.get(1).isEnabled());
        assertFalse(QuickSwitchConfig.items.get(3).isEnabled());

        Map<String, Object> conditions = QuickSwitchConfig.getRegionalConfig(quickSwitch());
        assertEquals(true, conditions.get("CanShowQuickSwitch"));
        assertEquals(3, conditions.get("UseCount"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appMissingFromTheConfigLeavesItsCellWithoutName() {
        Map<String, Object> apps = new HashMap<>((Map<String, Object>) quickSwitch().get("Apps"));
        // Works on a copy, so the shared config map keeps Panel for the other tests.
        apps.remove("Panel");
        QuickSwitchConfig.appDescription = apps;
        QuickSwitchConfig.loadDescriptions();
        QuickSwitchConfig.initItems(RuntimeEnvironment.getApplication());

        assertEquals("Washer LED", QuickSwitchConfig.items.get(0).getName());
        // With Panel gone, cell 1 has no name while cell 3 still reads Color LED, so cells keep
        // their positions instead of closing the gap.
        assertNull(QuickSwitchConfig.items.get(1).getName());
        assertEquals("Color LED", QuickSwitchConfig.items.get(3).getName());
    }

    @Test
    public void regionAndLanguagePickTheirEntries() {
        Map<String, Object> germany = map("Regions", Arrays.asList("DE", "AT"), "UseCount", 10);
        Map<String, Object> other = map("UseCount", 3);
        Map<String, Object> config = map("Conditions", map("Regional", Arrays.asList(germany), "Default", other),
                "Title", map("en", "LED Flashlights", "de", "LED-Taschenlampen"));

        // Germany's country DE is in the regional entry's Regions list, so that entry is returned,
        // and its language de picks the German title. France matches no region, so Default is
        // returned, and fr has no title, so the en title is used.
        Locale.setDefault(Locale.GERMANY);
        assertEquals(germany, QuickSwitchConfig.getRegionalConfig(config));
        assertEquals("LED-Taschenlampen", QuickSwitchConfig.getLocalizedString(config, "Title"));

        Locale.setDefault(Locale.FRANCE);
        assertEquals(other, QuickSwitchConfig.getRegionalConfig(config));
        assertEquals("LED Flashlights", QuickSwitchConfig.getLocalizedString(config, "Title"));
    }

    /**
     * Builds a map from alternating key and value arguments. An odd argument count throws when the
     * last key has no value after it.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
