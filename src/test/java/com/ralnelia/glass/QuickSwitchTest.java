/*
 * Tests of the quick-switch feature, which lists related flashlight apps. The first test keeps the
 * button invisible until stored usage counters in PreferenceManager reach the configured
 * thresholds and the activity resumes. The second test shows the button through an intent extra,
 * installs one related package and edits the live config map. It then walks QuickSwitchActivity
 * through its title, grid cells, website row, store and app launches, and BACK. Both tests depend
 * on HostPhone.withLed for an LED device and on HostPhone.await for polling.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.iphonease.ledflashlight.button.R;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.settings.PreferenceManager;
import com.tormerio.quickswitch.QuickSwitchConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuickSwitchTest {

    /**
     * Needed for the shadow package manager and for building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buttonAppearsOnceTheConfiguredUseIsReached() throws Exception {
        HostPhone.withLed();
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        View button = controller.get().findViewById(R.id.bt_quickswitch);
        // With no stored usage the button starts INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, button.getVisibility());

        // Config: 5 minutes of use, 1 day since the first use, 3 uses.
        PreferenceManager.getInstance().commitLong("hs.app.session.usage_seconds", 300);
        // The first use is set one day back: 86400000 ms is 24 × 60 × 60 × 1000.
        PreferenceManager.getInstance().commitLong("hs.app.session.first_use_time", System.currentTimeMillis() - 86400000L);
        PreferenceManager.getInstance().commitInt("hs.app.session.use_count", 3);
        // The counters are written before a pause/resume cycle, which is what makes the activity
        // pick them up. await then polls, because the button may appear after a delay.
        controller.pause().resume();
        assertTrue(HostPhone.await(() -> button.getVisibility() == View.VISIBLE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sisterAppShowsTheButtonAndTheScreenListsOpensOffersAndGoesBack() throws Exception {
        HostPhone.withLed();
        // With this package installed, grid cell 0 is expected to show the installed icon and to
        // launch that app when clicked.
        PackageInfo washer = new PackageInfo();
        washer.packageName = "com.intellectualflame.ledflashlight.washer";
        shadowOf(app.getPackageManager()).installPackage(washer);
        // This walks Application → FlashlightQuickSwitch → FlashlightWebsite in the in-memory
        // config and changes it in place, so the website row appears with this description and
        // URL. Any missing level makes a cast or get fail.
        Map<String, Object> website = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) ConfigManager
                .getConfigMap().get("Application")).get("FlashlightQuickSwitch")).get("FlashlightWebsite");
        website.put("Show", true);
        website.put("Description", "All our lights");
        website.put("WebsiteURL", "https://lights.example");

        // The extra key must be spelled exactly as the activity reads it. Set to true, it shows
        // the button without any usage counters.
        Intent fromSister = new Intent(app, FlashlightActivity.class).putExtra("QuickSwitchButtonShoulShow", true);
        FlashlightActivity main = Robolectric.buildActivity(FlashlightActivity.class, fromSister).setup().get();
        View button = main.findViewById(R.id.bt_quickswitch);
        // The test also waits for the first QuickSwitchConfig item to be enabled, so the grid
        // checked below is ready.
        assertTrue(HostPhone.await(() -> button.getVisibility() == View.VISIBLE && QuickSwitchConfig.items.get(0).isEnabled()));
        button.performClick();
        // Robolectric only records the started intent; the quick-switch activity is built from it
        // on the next line.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(QuickSwitchActivity.class.getName(), open.getComponent().getClassName());

        QuickSwitchActivity quickSwitch = Robolectric.buildActivity(QuickSwitchActivity.class, open).setup().get();
        assertEquals("More LED Flashlights", ((TextView) quickSwitch.findViewById(R.id.quickswitch_title)).getText().toString());
        GridView grid = quickSwitch.findViewById(R.id.gridview);
        // Cells 0 and 2 expect the installed icon and cells 1 and 3 the install icon; only cell
        // 0's package was installed above.
        String[] names = {"Washer LED", "Panel LED", "Button LED", "Color LED"};
        int[] states = {R.drawable.flashlight_quickswitch_exist, R.drawable.flashlight_quickswitch_install,
                R.drawable.flashlight_quickswitch_exist, R.drawable.flashlight_quickswitch_install};
        for (int i = 0; i < 4; i++) {
            // Each cell comes straight from the adapter with no view to reuse, so no layout pass
            // of the grid is needed.
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.tv_led_name)).getText().toString());
            assertEquals(states[i], shadowOf(((ImageView) cell.findViewById(R.id.ib_isInstall)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, quickSwitch.findViewById(R.id.website_guide).getVisibility());
        assertEquals("All our lights", ((TextView) quickSwitch.findViewById(R.id.url_description)).getText().toString());
        quickSwitch.findViewById(R.id.website_guide).performClick();
        assertEquals("https://lights.example", shadowOf(quickSwitch).getNextStartedActivity().getDataString());

        // Cell 1 is not installed, so clicking it opens a store page for its package.
        grid.performItemClick(null, 1, 1);
        assertEquals("https://play.google.com/store/apps/details?id=com.surpax.ledflashlight.panel",
                shadowOf(quickSwitch).getNextStartedActivity().getDataString());
        // Cell 0 is installed, so clicking it launches that package with the show-button extra and
        // finishes both this screen and the main activity.
        grid.performItemClick(null, 0, 0);
        Intent sister = shadowOf(quickSwitch).getNextStartedActivity();
        assertEquals("com.intellectualflame.ledflashlight.washer", sister.getComponent().getPackageName());
        assertTrue(sister.getBooleanExtra("QuickSwitchButtonShoulShow", false));
        assertTrue(quickSwitch.isFinishing() && main.isFinishing());

        // A fresh instance built from the same intent checks BACK: it must start
        // FlashlightActivity and finish itself.
        QuickSwitchActivity again = Robolectric.buildActivity(QuickSwitchActivity.class, open).setup().get();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(FlashlightActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
