/*
 * Robolectric test of the lock-screen icon. Overlays are allowed before the app starts and the
 * icon preference is switched on. A screen-off event adds the icon only while the keyguard is up.
 * The test drags the icon to the left edge, checks the saved position and the slide, then taps it.
 * The tap shows a short hint, opens FlashlightActivity and records a click event. After 60 s in
 * all the activity is finishing, and unlocking removes the icon.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnelia.glass.lockscreen.FloatIconView;
import com.ralnelia.glass.util.DeviceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenIconTest {

    /** Overlays were allowed before the app started: the app sets up its lock-screen icon only when it starts. */
    @BeforeClass
    public static void allowOverlays() {
        // Static and set before the application is created, because the icon is set up only when
        // the app starts.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The WindowManager shadow lists the views the app has added, in the order they were added.
     */
    private final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));

    @Test
    public void iconShowsWhileLockedDragsToTheEdgeAndATapHintsOpensAndClosesTheApp() throws Exception {
        HostPhone.withLed();
        RecordedEvents recorded = RecordedEvents.record();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // commit writes synchronously, so the screen receiver sees the value at once.
        prefs.edit().putBoolean("pref_lock_screen_float_icon_on", true).commit();
        // A screen-off event while unlocked must add no window.
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(windows.getViews().isEmpty());
        // In the shadow, restricted input mode stands for the keyguard being up. The next
        // screen-off adds the icon as the first window.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        screen(Intent.ACTION_SCREEN_OFF);
        FloatIconView icon = (FloatIconView) windows.getViews().get(0);

        touch(icon, MotionEvent.ACTION_DOWN, 300, 200);
        touch(icon, MotionEvent.ACTION_MOVE, 60, 250);
        touch(icon, MotionEvent.ACTION_UP, 60, 250);
        // Released at raw x 60, the icon snaps to the left, so x is saved as 0. The y value is
        // 240, the raw 250 less the 10 px grab offset, plus half the icon height, less the status
        // bar. For example, height 100 and status bar 25 give 265.
        assertEquals(0f, prefs.getFloat("pref_float_icon_poistion_x", -1), 0f);
        assertEquals(240 + icon.getHeight() / 2 - DeviceUtils.getStatusBarHeight(icon),
                prefs.getFloat("pref_float_icon_poistion_y", -1), 0f);
        // The slide runs off the main thread. It ends with half the icon off-screen, at x equal to
        // minus half its width.
        assertTrue(HostPhone.await(() -> ((WindowManager.LayoutParams) icon.getLayoutParams()).x == -icon.getWidth() / 2));
        Thread.sleep(50); // the icon takes touches again once it has slid to the edge

        touch(icon, MotionEvent.ACTION_DOWN, 20, 250);
        touch(icon, MotionEvent.ACTION_UP, 20, 250);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = windows.getViews();
        // The newest window is the hint text added by the tap.
        assertEquals("Opening the flashlight…", ((TextView) views.get(views.size() - 1)).getText().toString());
        // Two seconds later the hint is gone and only the icon remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, windows.getViews().size());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FlashlightActivity.class.getName(), open.getComponent().getClassName());
        // Compares the exact set of flags on the intent.
        assertEquals(0x34000000, open.getFlags());
        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class, open).setup().get();
        assertTrue(recorded.events.contains("LockScreenIcon_Clicked{}"));

        // Another 58 s makes 60 s of looper time since the tap, after which the activity must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertTrue(activity.isFinishing());
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        // Unlocking and then sending USER_PRESENT must remove the icon window.
        screen(Intent.ACTION_USER_PRESENT);
        assertFalse(windows.getViews().contains(icon));
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch at the given screen point, 10 px into the icon. */
    private static void touch(View icon, int action, float rawX, float rawY) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        // Shifts the local coordinates to (10, 10) inside the icon while the raw coordinates keep
        // the screen point.
        event.offsetLocation(10 - rawX, 10 - rawY);
        icon.dispatchTouchEvent(event);
    }
}
