/*
 * Checks that app start asks for WidgetService, and that running it posts foreground notification
 * id 2 with the app name and the foreground text from resources. The service must also set the
 * foreground flag and start DummyService. Sending the notification's content intent must open
 * FlashlightActivity.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.iphonease.ledflashlight.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    @Test
    public void appStartRunsTheForegroundServiceWhoseNotificationOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The start request was made while the application was created, so it is already queued
        // before the test body runs.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());

        // startCommand passes flags 0 and start id 1.
        Service service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1).get();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_foreground_content),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // A nonzero AND means FLAG_FOREGROUND_SERVICE is set.
        assertNotEquals(0, notification.flags & Notification.FLAG_FOREGROUND_SERVICE);
        assertEquals(DummyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Sending the PendingIntent makes Robolectric record the activity start on the
        // application.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FlashlightActivity.class.getName(), opened.getComponent().getClassName());
    }
}
