/*
 * One-shot service for the regular-size widget. It looks up every ButtonWidget id, gives each a
 * new button_widget_layout RemoteViews whose widgetbtnsmall button broadcasts to
 * StartLightReceiver, and then stops itself. It mirrors UpdateWidgetService apart from the widget
 * class, layout, receiver and debug logging.
 */
package com.ralnelia.glass;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.tormerio.commons.settings.Logger;
import com.iphonease.ledflashlight.button.R;

public class UpdateWidgetServiceLock extends Service {
    
    private AppWidgetManager appWidgetManager;
    private int[] widgetIds;
     
    private void updateWidgets(Context context,int[] widgetIds,int layout) {
        for (int id : widgetIds) {
            
            Logger.debug("teststate", "-----------service package name is "+context.getPackageName());
            // Unlike the small-widget service, the intent is built from the context passed in,
            // here the application context.
            Intent intent = new Intent(context,
                    StartLightReceiver.class);
            // Every widget shares one pending intent because the request code is fixed at 0.
            // FLAG_UPDATE_CURRENT refreshes it in place.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews view = new RemoteViews(context.getPackageName(),layout);
            view.setOnClickPendingIntent(R.id.widgetbtnsmall, pendingIntent);
           
            appWidgetManager.updateAppWidget(id, view);
        }
    }
 
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("teststate", "widget update service entrance.......... ");
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(),
                ButtonWidget.class);
        // An empty id array, with no widget placed, leaves the update loop with nothing to do.
        widgetIds = appWidgetManager.getAppWidgetIds(componentName);
        updateWidgets(getApplicationContext(), widgetIds, R.layout.button_widget_layout);
        // Stops only when this is the latest start request. A newer start keeps the service alive
        // until its own call.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
