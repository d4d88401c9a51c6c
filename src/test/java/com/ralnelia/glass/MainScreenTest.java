/*
 * Robolectric tests that launch the app through AppStartTest and check the main screen. They cover
 * three things: the ad holder eventually gets a BannerView, the torch and analytics events follow
 * a session start and end, and the settings button starts SettingsActivity. Analytics checks read
 * FlurryAgent's static "events" list by reflection. They look only at entries added after
 * countEvents took its baseline, so events already in the list when the test began are ignored.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.iphonease.ledflashlight.button.R;
import com.smaato.soma.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The main screen's banner, its session events and its settings button. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void bannerShowsAnAdInItsPlace() throws Exception {
        Activity activity = AppStartTest.launch(true).get();
        ViewGroup banner = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.ad_banner)).getChildAt(0);
        // The ad arrives asynchronously, so this polls up to 3000 ms of looper time in 100 ms
        // steps until the holder has a child. If none arrives, getChildAt(-1) below gives null and
        // the next line fails.
        for (int t = 0; t < 3000 && banner.getChildCount() == 0; t += 100) {
            AppStartTest.idleFor(100);
        }
        // The last child is the one checked, so with several children only the most recently added
        // must hold the BannerView.
        ViewGroup shown = (ViewGroup) banner.getChildAt(banner.getChildCount() - 1);
        assertTrue(shown.getChildAt(0) instanceof BannerView);
        assertTrue(shown.getChildAt(0).isShown());
    }

    @Test
    public void sessionStartAndEndReachTheScreen() throws Exception {
        ActivityController<Activity> controller = AppStartTest.launch(true);
        // 300 ms of looper time lets delayed start work run before the checks, including the
        // session-start-delay event and lighting the torch.
        AppStartTest.idleFor(300);
        assertTrue(flurryEvents().contains("Flashlight_SessionStartDelay"));
        assertTrue(flurryEvents().contains("App_MainView_Open"));
        // The LED is the torch of camera id "0" in the shadow CameraManager; it must be on right
        // after launch.
        assertTrue(shadowOf(controller.get().getSystemService(CameraManager.class)).getTorchMode("0"));

        // Pausing and stopping the launched activity ends the session, so the torch must go off
        // and FlashlightActivity.finished must be set.
        controller.pause().stop();
        assertFalse(shadowOf(controller.get().getSystemService(CameraManager.class)).getTorchMode("0"));
        assertTrue(FlashlightActivity.finished);
    }

    @Test
    public void settingsButtonOpensTheSettings() throws Exception {
        Activity activity = AppStartTest.launch(true).get();
        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(flurryEvents().contains("Flashlight_setting_clicked"));
    }

    /**
     * Index into FlurryAgent's event list where this test's events begin.
     */
    private int eventsBefore;

    @Before
    public void countEvents() {
        // This runs while eventsBefore is still 0, so flurryEvents returns the whole list and its
        // size becomes the baseline. For example, 5 earlier events make later calls start at index
        // 5.
        eventsBefore = flurryEvents().size();
    }

    // The names of the events the Flurry stand-in recorded in its session (in this test).
    private List<String> flurryEvents() {
        List<String> names = new ArrayList<>();
        // Each entry's key is the event name and its value the parameter map; only the names are
        // returned.
        List<Map.Entry<String, Map<String, String>>> events = ReflectionHelpers.getStaticField(FlurryAgent.class, "events");
        for (Map.Entry<String, Map<String, String>> event : events.subList(eventsBefore, events.size())) {
            names.add(event.getKey());
        }
        return names;
    }
}
