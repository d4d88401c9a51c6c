/*
 * Drives the strobe slider with synthetic touches and times the LED through a CameraManager torch
 * callback. Dragging 7/10 of a step selects level 1, which blinks about every 900 ms. A long drag
 * selects level 10, whose first six flashes are three short ones (about 100 ms) and three long
 * ones (about 500 ms). Timestamps come from System.nanoTime, so the main looper is advanced
 * together with real sleeps. thumbX carries the thumb's position from one drag to the next.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.config.FlashConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The strobe slider: a drag snaps to a level, levels 1-9 blink at their delay, level 10 signals SOS. */
@RunWith(RobolectricTestRunner.class)
public class StrobeTest {

    // times (ms) at which the LED went on (even entries from the first on) and off
    private final List<Long> changes = new ArrayList<>();
    /**
     * Thumb position in pixels: 0 at first, then stepWidth times the level reached by the last
     * drag.
     */
    private int thumbX;

    @Test
    public void thumbSnapsToLevelsThatBlinkAtTheirDelaysAndTheLastSignalsSos() throws Exception {
        Activity activity = AppStartTest.launch(true).get();
        activity.getSystemService(CameraManager.class).registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                // A state is stored only when it alternates from the previous one: "on" when the
                // list size is even, "off" when it is odd. Repeated callbacks of the same state
                // are dropped, and the list always starts with an on.
                if (enabled == (changes.size() % 2 == 0)) {
                    changes.add(System.nanoTime() / 1000000);
                }
            }
        }, null);
        View thumb = activity.findViewById(R.id.strobe_thumb);

        // Seven tenths of a step must land on level 1; for example, with stepWidth 100 the drag is
        // 70 px.
        drag(thumb, FlashConfig.stepWidth * 7 / 10);
        assertEquals(1, FlashConfig.currentLevel);
        // Three changes (on, off, on) give two intervals, each expected near 900 ms.
        awaitChanges(3, 3000);
        assertDuration(900, changes.get(1) - changes.get(0));
        assertDuration(900, changes.get(2) - changes.get(1));

        // 1000 px is meant to reach the last level, 10.
        drag(thumb, 1000);
        assertEquals(10, FlashConfig.currentLevel);
        // Clearing the list makes index 0 the first SOS flash.
        changes.clear();
        awaitChanges(12, 5000);
        for (int i = 0; i < 6; i++) {
            // Entries 2i and 2i+1 are the on and off of flash i. Flashes 0–2 should last about 100
            // ms and flashes 3–5 about 500 ms.
            assertDuration(i < 3 ? 100 : 500, changes.get(2 * i + 1) - changes.get(2 * i));
        }
    }

    /** Drags the thumb by dx pixels and lets go. */
    private void drag(View thumb, int dx) {
        long down = SystemClock.uptimeMillis();
        // Every touch is at the thumb's vertical centre.
        float y = FlashConfig.thumbTop + FlashConfig.thumbHeight / 2f;
        float x = thumbX + FlashConfig.thumbWidth / 2f;
        thumb.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, each a quarter of dx further and 10 ms apart, precede the UP event at the
        // full dx after 50 ms.
        for (int i = 1; i <= 4; i++) {
            thumb.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y, 0));
        }
        thumb.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        // The next drag starts where the thumb snapped: level × stepWidth, for example level 1
        // with stepWidth 100 gives 100.
        thumbX = FlashConfig.stepWidth * FlashConfig.currentLevel;
    }

    /** Runs the main looper, its clock along with real time, until the LED changed count times. */
    private void awaitChanges(int count, long timeoutMs) throws InterruptedException {
        // Each 5 ms step advances both the looper clock and wall time, so nanoTime stamps follow
        // the scheduled delays, until count changes or timeoutMs.
        for (long t = 0; changes.size() < count && t < timeoutMs; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertTrue(changes.size() >= count);
    }

    private static void assertDuration(long expectedMs, long ms) {
        // The tolerance is 50 ms below and 250 ms above; for 900 it accepts 851 to 1149.
        assertTrue(ms + " ms for " + expectedMs, ms > expectedMs - 50 && ms < expectedMs + 250);
    }
}
