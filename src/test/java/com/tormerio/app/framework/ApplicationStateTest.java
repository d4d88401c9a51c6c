/*
 * Tests framework state in three parts. ConfigManager reads nested keys from the bundled config
 * and gives "" for a missing one, and EncryptedJsonReader.parse drops null values and null array
 * elements. GlobalEventCenter delivers the session start and end events, and ApplicationState
 * counts uses. Each LaunchManager.loadLaunchInfo call raises the launch id by one.
 */
package com.tormerio.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.events.GlobalEventCenter;
import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.settings.ParamBundle;

import net.vallara.common.utils.EncryptedJsonReader;
import net.vallara.common.utils.LaunchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest {

    @Test
    public void configIsReadFromTheAsset() {
        assertEquals("Enjoying LED Flashlight?", ConfigManager.getString("Application", "Alerts", "RateAlert", "Title"));
        // A missing key gives an empty string, not null.
        assertEquals("", ConfigManager.getString("Application", "NoSuchKey"));
        // The null "Icon" value and the null first array element are both absent from the parsed
        // result.
        assertEquals("{Application={Title=Torch, Colors=[red]}}", EncryptedJsonReader.parse(new ByteArrayInputStream(
                "{\"Application\":{\"Title\":\"Torch\",\"Icon\":null,\"Colors\":[null,\"red\"]}}".getBytes())).toString());
    }

    @Test
    public void sessionStartAndEndReachListenersOfEveryName() {
        final List<String> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(String eventName, ParamBundle param) {
                events.add(eventName);
            }
        };
        // Listeners register per event name; the same listener is added under three names.
        GlobalEventCenter.addListener("hs.app.session.SESSION_START", listener);
        GlobalEventCenter.addListener("hs.app.session.SESSION_END", listener);
        GlobalEventCenter.addListener("hs.diverse.session.SESSION_START", listener);

        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).create().start();
        // Only the first start begins a session, firing both start events. With the second
        // activity still started, the first stop fires nothing, which keeps the size at 2; the
        // second stop fires SESSION_END.
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).create().start();
        first.stop();
        assertEquals(2, events.size());
        second.stop();

        assertEquals("[hs.app.session.SESSION_START, hs.diverse.session.SESSION_START, hs.app.session.SESSION_END]",
                events.toString());
        // Both activities together count as a single use.
        assertEquals(1, ApplicationState.getUseCount());
        assertTrue(ApplicationState.getFirstUseTime() <= System.currentTimeMillis());
        // Removing the listener keeps it from receiving events in later tests.
        GlobalEventCenter.removeListenerFromAll(listener);
    }

    @Test
    public void launchesAreCountedAcrossStarts() {
        LaunchManager.loadLaunchInfo(RuntimeEnvironment.getApplication());
        int launchId = AppFramework.getCurrentLaunchInfo().launchId;
        LaunchManager.loadLaunchInfo(RuntimeEnvironment.getApplication());
        // Each load raises launchId by one, for example from 3 to 4.
        assertEquals(launchId + 1, AppFramework.getCurrentLaunchInfo().launchId);
        assertEquals("1.0", AppFramework.getLastLaunchInfo().appVersion);
    }
}
