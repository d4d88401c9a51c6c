/*
 * Replaces AlertManager's static handler with one that records each alert it is given and keeps
 * its button listeners. The test then checks a sequence: prepare and flush show the RateAlert with
 * config texts, Later hides it, and postpone stops the next flush. A later Rate now opens the
 * market page, after which prepare and flush show nothing and start nothing. The handler is reset
 * to null at the end.
 */
package com.tormerio.app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.tormerio.app.framework.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    /**
     * One entry per handle call, formatted as name|title|message|buttons.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Listeners of the most recently handled alert; index 0 is Rate now and index 1 is Later.
     */
    private List<DialogInterface.OnClickListener> listeners;

    @Test
    public void rateAlertReachesTheHandlerWithTheConfigTexts() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().start().get();
        AlertManager.setHandler(new AlertManager.AlertHandler() {
            @Override
            public boolean handle(Activity activity, String alertName, String title, String message,
                                  List<String> buttonTitles, List<DialogInterface.OnClickListener> buttonListeners) {
                shown.add(alertName + "|" + title + "|" + message + "|" + buttonTitles);
                listeners = buttonListeners;
                // Returning true means the handler has shown the alert, after which isShowing is
                // true.
                return true;
            }
        });

        AlertManager.prepare();
        AlertManager.flush();
        assertEquals("[RateAlert|Enjoying LED Flashlight?|Rate us five stars if the light helps you.|[Rate now, Later]]",
                shown.toString());
        assertTrue(AlertManager.isShowing());

        // Clicking Later must clear the showing state.
        listeners.get(1).onClick(null, 1);
        assertFalse(AlertManager.isShowing());
        AlertManager.prepare();
        // postpone between prepare and flush keeps the flush from showing anything, so the count
        // stays at 1.
        AlertManager.postpone();
        AlertManager.flush();
        assertEquals(1, shown.size());

        AlertManager.prepare();
        AlertManager.flush();
        listeners.get(0).onClick(null, 0);
        assertEquals("market://details?id=com.iphonease.ledflashlight.button",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // After Rate now, another prepare and flush must leave the count at 2 and start no
        // activity.
        AlertManager.prepare();
        AlertManager.flush();
        assertEquals(2, shown.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The handler is reset so the static state does not reach other tests.
        AlertManager.setHandler(null);
    }
}
