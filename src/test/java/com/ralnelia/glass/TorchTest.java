/*
 * Walks the main switch through one session. Launched while the keyguard reports restricted input,
 * the LED stays off. After unlocking and resuming it turns on, and each click toggles the LED and
 * its image and plays a sound. BACK turns the LED off and finishes the activity. The LED is the
 * shadow camera "0" torch, and images are compared by resource id via image().
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.iphonease.ledflashlight.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/** The switch: the LED follows it, its image and sound follow; resume lights it unless locked; BACK puts it out. */
@RunWith(RobolectricTestRunner.class)
public class TorchTest {

    @Test
    public void switchResumeAndBackDriveTheLed() throws Exception {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // Restricted input mode makes the device look locked, so the launch must leave the LED
        // off.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        ActivityController<Activity> controller = AppStartTest.launch(true);
        Activity activity = controller.get();
        ShadowCameraManager camera = shadowOf(activity.getSystemService(CameraManager.class));
        ImageView button = (ImageView) activity.findViewById(R.id.btn_switch);
        AppStartTest.idleFor(300);
        assertFalse(camera.getTorchMode("0"));
        assertEquals(R.drawable.button_off, image(button));

        shadowOf(keyguard).setinRestrictedInputMode(false);
        // A pause/resume cycle re-runs the resume behaviour now that the device is unlocked.
        controller.pause().resume();
        AppStartTest.idleFor(300);
        assertTrue(camera.getTorchMode("0"));
        assertEquals(R.drawable.button_on, image(button));

        button.performClick();
        assertFalse(camera.getTorchMode("0"));
        assertEquals(R.drawable.button_off, image(button));
        // The private fields switchTracker and soundPool are read by reflection to check that the
        // click played its sound.
        Object player = ReflectionHelpers.getField(activity, "switchTracker");
        SoundPool sounds = ReflectionHelpers.getField(player, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.adjustment_move));

        button.performClick();
        assertTrue(camera.getTorchMode("0"));
        assertEquals(R.drawable.button_on, image(button));

        // Both key actions are dispatched, as a real BACK press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(camera.getTorchMode("0"));
        assertEquals(R.drawable.button_off, image(button));
        assertTrue(activity.isFinishing());
    }

    /**
     * The drawable's source resource id, so images can be compared with R.drawable values.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
