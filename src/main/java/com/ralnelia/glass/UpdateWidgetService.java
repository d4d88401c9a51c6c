/*
 * One-shot service that wires up every placed small widget. It looks up the ButtonWidgetSmall ids
 * and gives each one a new small-layout RemoteViews. In it the widgetbtnsmall button broadcasts to
 * SmallStartLightReceiver. The service then stops itself.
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

import com.iphonease.ledflashlight.button.R;

public class UpdateWidgetService extends Service {
    
    private AppWidgetManager appWidgetManager;
    private int[] widgetIds;
     
    private void updateWidgets(Context context,int[] widgetIds,int layout) {
        for (int id : widgetIds) {
            Intent intent = new Intent(context.getApplicationContext(),
                    SmallStartLightReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same pending intent for every
            // widget, so no widget id is passed to the receiver.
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
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(),
                ButtonWidgetSmall.class);
        // With no widgets placed the array is empty and the loop does nothing.
        widgetIds = appWidgetManager.getAppWidgetIds(componentName);
        updateWidgets(this, widgetIds, R.layout.button_widget_layout_small);
        // stopSelf(startId) stops only if no newer start request has arrived. A later start keeps
        // the service alive until its own call.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
