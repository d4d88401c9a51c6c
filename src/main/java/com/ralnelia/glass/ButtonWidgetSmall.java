/*
 * Smaller home-screen widget provider whose button, when tapped, broadcasts
 * INTELLECTUAL_START_LIGHT_SMALL_ACTION to SmallStartLightReceiver. onUpdate draws each instance
 * from the small layout and selector, then arms a repeating alarm that starts UpdateWidgetService.
 * onDisabled cancels that alarm. getUpdateIntent supplies the same action, component and request
 * code 0 to both calls, which is how cancel finds the alarm registered here. This provider's alarm
 * uses a different action and service from ButtonWidget's, so the two widgets schedule
 * independently.
 */
package com.ralnelia.glass;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.config.FlashConfig;

public class ButtonWidgetSmall extends AppWidgetProvider {

    // The alarm's intent that starts UpdateWidgetService
    private static PendingIntent getUpdateIntent(Context context) {
        Intent intent = new Intent("com.ralnelia.glass.update.widget");
        intent.setClass(context, UpdateWidgetService.class);
        return PendingIntent.getService(context.getApplicationContext(),
                0, intent, 0);
    }

    // Schedules UpdateWidgetService to run every 10 seconds
    private void startUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent alarmIntent = getUpdateIntent(context);

        // 10 * 1000 ms gives a 10-second interval. The first run fires immediately, because the
        // start time is the current time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                10 * 1000, alarmIntent);
    }

    // Stops the updates when the last widget of this kind is removed
    @Override
    public void onDisabled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent alarmIntent = getUpdateIntent(context);

        alarmManager.cancel(alarmIntent);
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews;
        final int length = appWidgetIds.length;
        for (int i = 0; i < length; i++) {
            {
                // Set back to 1 for every widget id; this is static state shared through
                // FlashConfig.
                FlashConfig.primaryCount = 1;
                Intent active = new Intent(context, SmallStartLightReceiver.class);
                active.setAction("INTELLECTUAL_START_LIGHT_SMALL_ACTION");
                // With request code 0 and no flags, every small widget instance reuses one
                // broadcast PendingIntent, and that intent carries no widget id.
                PendingIntent pi = PendingIntent.getBroadcast(context,
                        0 /* no requestCode */, active, 0 /* no flags */);

                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.button_widget_layout_small);
                remoteViews.setImageViewResource(R.id.widgetbtnsmall, R.drawable.widgetselectorsmall);
                remoteViews.setOnClickPendingIntent(R.id.widgetbtnsmall, pi);

                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
            }
        }
        // Called once after all instances are drawn; this also happens when appWidgetIds is empty.
        startUpdateAlarm(context.getApplicationContext());
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
