/*
 * Launches the app on a phone with no camera. It dismisses the startup alert, switches on the
 * white screen light and taps it away. It then checks that a pause and resume do not show the
 * alert again.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.iphonease.ledflashlight.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A phone without an LED: the switch lights the screen white, a touch brings the controls back. */
@RunWith(RobolectricTestRunner.class)
public class LcdModeTest {

    @Test
    public void switchShowsTheWhiteCoverATouchBringsTheControlsBackAndTheNoLedAlertShowsOnce() throws Exception {
        // launch(false) gives the device no camera, which leads to the alert checked next.
        ActivityController<Activity> controller = AppStartTest.launch(false);
        FlashlightActivity activity = (FlashlightActivity) controller.get();
        // The alert must already be showing after startup, with the lcd_tips text.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.lcd_tips), shadowOf(alert).getMessage());
        alert.dismiss();

        View button = activity.findViewById(R.id.btn_switch);
        button.performClick();
        // Lets posted UI work run for one second of looper and real time.
        AppStartTest.idleFor(1000);
        assertTrue(activity.getCoverView().isShown());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.getCoverView().getBackground()).getColor());
        // While the cover is shown, both the switch and the strobe background are hidden.
        assertFalse(button.isShown());
        assertFalse(activity.findViewById(R.id.strobe_bk).isShown());

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form one tap on the cover.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        AppStartTest.idleFor(1000);
        assertFalse(activity.getCoverView().isShown());
        assertTrue(button.isShown());
        assertTrue(activity.findViewById(R.id.strobe_bk).isShown());

        // The shown-dialogs list still holds only the first alert, so resuming did not raise
        // another one.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
