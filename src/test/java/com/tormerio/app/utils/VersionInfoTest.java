/*
 * Checks that VersionInfo.isUpdateAvailable reports an update by comparing the running version
 * name with the app version stored for the last launch. Each case sets the package's version name
 * through the package manager shadow. It writes one launch record as both first and last launch
 * into the launch-info preferences, then reloads it through LaunchManager before asking.
 */
package com.tormerio.app.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import net.vallara.common.utils.LaunchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the version name, writes the record, then reloads it through LaunchManager. The reload
     * runs last so it sees the values just written, and commit rather than apply writes them
     * synchronously.
     */
    private void launch(String versionName, String lastLaunchInfo) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
        app.getSharedPreferences(app.getPackageName() + "_launch_info", Context.MODE_PRIVATE).edit()
                .putString("hs.app.application.first_launch_info", lastLaunchInfo)
                .putString("hs.app.application.last_launch_info", lastLaunchInfo)
                .commit();
        LaunchManager.loadLaunchInfo(app);
    }

    @Test
    public void updateIsSeenByVersionNameWhenTheLastLaunchHasNoCode() {
        // The last launch was stored without its version code: the version names are compared.
        launch("3.0.0", "{\"launchId\":4,\"appVersion\":\"2.9.0\",\"osVersion\":\"15\"}");
        assertTrue(VersionInfo.isUpdateAvailable());

        // Equal version names on both sides must not count as an update.
        launch("3.1.0", "{\"launchId\":5,\"appVersion\":\"3.1.0\",\"osVersion\":\"15\"}");
        assertFalse(VersionInfo.isUpdateAvailable());

        // Needs a part-by-part numeric comparison: compared as strings, 10.0.1 sorts before
        // 9.12.3, because '1' comes before '9'.
        launch("10.0.1", "{\"launchId\":6,\"appVersion\":\"9.12.3\",\"osVersion\":\"15\"}");
        assertTrue(VersionInfo.isUpdateAvailable());
    }
}
