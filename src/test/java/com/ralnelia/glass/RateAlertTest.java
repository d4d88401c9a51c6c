/*
 * Checks the rate alert that appears when the light is turned off. There is none in the first
 * session and one in each later session, with texts from the config. After 3 s all five stars are
 * orange. "Later" closes the alert without starting anything, and "Rate now" opens the market
 * page. Sessions are simulated by cycling the shared controller, and RecordedEvents must end with
 * two alert displays and one click of each button.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.iphonease.ledflashlight.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RateAlertTest {

    /**
     * The helpers use this field so that every session runs on the same activity instance.
     */
    private ActivityController<FlashlightActivity> controller;

    @Test
    public void rateAlertComesWithTheLightOffAfterALaterSessionAndItsButtonsDoWhatTheySay() throws Exception {
        HostPhone.withLed();
        RecordedEvents recorded = RecordedEvents.record();
        controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        lightOff();
        // In the first session, turning the light off shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        nextSession();
        lightOff();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Enjoying LED Flashlight?", ((TextView) alert.findViewById(R.id.rate_alert_title)).getText().toString());
        assertEquals("Rate us five stars if the light helps you.",
                ((TextView) alert.findViewById(R.id.rate_alert_body)).getText().toString());
        assertEquals("Rate now", ((Button) alert.findViewById(R.id.rate_now)).getText().toString());
        // The stars are checked only after 3 s of looper time, so delayed updates to their
        // backgrounds have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int star : new int[] {R.id.first_star, R.id.second_star, R.id.third_star, R.id.fourth_star, R.id.fifth_star}) {
            assertEquals(R.drawable.rate_alert_star_orange, shadowOf(alert.findViewById(star).getBackground()).getCreatedFromResId());
        }
        alert.findViewById(R.id.rate_later).performClick();
        assertFalse(alert.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        nextSession();
        lightOff();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_now).performClick();
        Intent rate = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.iphonease.ledflashlight.button", rate.getDataString());
        // Events are recorded as name plus parameter map, so "{}" means the event had no
        // parameters.
        assertEquals(2, recorded.events.stream().filter("custom_rate_alert_showed{}"::equals).count());
        assertTrue(recorded.events.contains("custom_rate_alert_later_clicked{}"));
        assertTrue(recorded.events.contains("custom_rate_alert_ratenow_clicked{}"));
    }

    private void lightOff() throws InterruptedException {
        // The test waits until resume has lit the torch. The switch click then turns it off at
        // once, with no looper run needed.
        assertTrue(HostPhone.await(HostPhone::torchOn));
        controller.get().findViewById(R.id.btn_switch).performClick();
        assertFalse(HostPhone.torchOn());
    }

    private void nextSession() {
        // The activity goes through stop and restart, not just pause, for the app to count a new
        // session.
        controller.pause().stop().restart().resume();
    }
}
