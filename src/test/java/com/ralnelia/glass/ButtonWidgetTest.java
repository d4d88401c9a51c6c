/*
 * Robolectric tests for the large and small home-screen widgets. The WidgetHost shadow turns an
 * update sent to a provider into an update of each of its widget ids, so getViewFor shows
 * provider-wide redraws. The first test covers this path: tap, activity, torch, back key, redraw
 * of both widgets, then the alarm services putting the click back. The second checks that each
 * widget kind has its own repeating alarm.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.iphonease.ledflashlight.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The Config annotation makes WidgetHost replace the default AppWidgetManager shadow for every
 * test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ButtonWidgetTest.WidgetHost.class)
public class ButtonWidgetTest {

    /** A launcher that also takes updates addressed to a provider, and rebuilds each widget from its last views. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the provider's widget ids and updates each one, so the fake launcher
            // rebuilds every widget of that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shadow of the same AppWidgetManager instance the app uses.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void tapLightsAndOpensTheAppLightOffRedrawsBothAndTheAlarmsRestoreTheClick() throws Exception {
        HostPhone.withLed();
        // Every update rebuilds the view from its RemoteViews. Views sent without a click
        // therefore lose the listener, which the later assertions depend on.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // createWidget runs each provider's update, so both start with their selector images.
        int large = widgets.createWidget(ButtonWidget.class, R.layout.button_widget_layout);
        int small = widgets.createWidget(ButtonWidgetSmall.class, R.layout.button_widget_layout_small);
        assertEquals(R.drawable.widgetselector, image(large));
        assertEquals(R.drawable.widgetselectorsmall, image(small));

        tap(large);
        assertEquals(R.drawable.on_normal, image(large));
        // getNextStartedActivity removes the intent it returns. The flags must be exactly
        // NEW_TASK.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());
        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class, open).setup().get();
        // The torch turns on off the main thread, so the test polls through HostPhone.await.
        assertTrue(HostPhone.await(HostPhone::torchOn));

        // The torch must already be off right after the back key, with no waiting.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(HostPhone.torchOn());
        assertEquals(R.drawable.off_normal, image(large));
        assertEquals(R.drawable.off_w, image(small));

        // Each update sends views without the click; the alarms' services put it back.
        assertFalse(widgets.getViewFor(large).hasOnClickListeners());
        assertFalse(widgets.getViewFor(small).hasOnClickListeners());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // One alarm per widget kind, each repeating every 10 000 ms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(10000, alarm.getIntervalMs());
            // The test fires each alarm by hand: it builds the service its PendingIntent names and
            // starts it with flags 0 and start id 1.
            Intent update = shadowOf(alarm.operation).getSavedIntent();
            Class<? extends Service> service = Class.forName(update.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, update).create().startCommand(0, 1);
        }
        // After the services ran, taps on both widgets work again.
        tap(small);
        assertEquals(R.drawable.on_w, image(small));
        assertEquals(FlashlightActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(large);
        assertEquals(R.drawable.on_normal, image(large));
    }

    @Test
    public void removingTheLastWidgetOfAKindStopsOnlyTheAlarmThatUpdatesThatKind() {
        int large = widgets.createWidget(ButtonWidget.class, R.layout.button_widget_layout);
        int small = widgets.createWidget(ButtonWidgetSmall.class, R.layout.button_widget_layout_small);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Removing the only large widget cancels one alarm. The one left targets
        // UpdateWidgetService.
        remove(ButtonWidget.class, large);
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent update = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(UpdateWidgetService.class.getName(), update.getComponent().getClassName());

        // Removing the small widget as well leaves no alarms.
        remove(ButtonWidgetSmall.class, small);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** What the system sends a provider when the user removes its last widget. */
    private void remove(Class<?> provider, int widgetId) {
        // Sends DELETED with the widget id and then DISABLED to the provider, and runs the main
        // looper so the receivers handle both.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, provider));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int widgetId) {
        // The click handler's work is posted, so the main looper is run until idle afterwards.
        widgets.getViewFor(widgetId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image(int widgetId) {
        // The widget's root view is cast to ImageView. The result is the resource id its drawable
        // was created from.
        return shadowOf(((ImageView) widgets.getViewFor(widgetId)).getDrawable()).getCreatedFromResId();
    }
}
