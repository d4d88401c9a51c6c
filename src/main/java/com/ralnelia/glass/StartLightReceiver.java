/*
 * Handles a tap on the regular home-screen widget. It redraws every ButtonWidget instance with the
 * on_normal image on the widgetbtnsmall view, sets FlashConfig.startedByWidget to 2 and starts
 * FlashlightActivity in a new task.
 */
package com.ralnelia.glass;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.config.FlashConfig;

public class StartLightReceiver extends BroadcastReceiver {
    
   @Override
    public void onReceive(Context context, Intent intent) {
       
        // Uses the regular layout, not the small one, but the button keeps the same widgetbtnsmall
        // view id.
        RemoteViews view = new RemoteViews(context.getPackageName(),R.layout.button_widget_layout);
        view.setImageViewResource(R.id.widgetbtnsmall, R.drawable.on_normal);
       
        ComponentName widget = new ComponentName(context, ButtonWidget.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.updateAppWidget(widget, view);
        Log.d("ihslock","receiver received again");
        // 2 marks a launch from the regular widget, unlike the 1 set by SmallStartLightReceiver.
        FlashConfig.startedByWidget=2;
        
       StringBuffer buffer=new StringBuffer();
       buffer.append("com.ralnelia.glass");
       buffer.append("."+"FlashlightActivity");
       Intent intent1=new Intent();
       intent1.setClassName(context,buffer.toString());
       intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK like any other
       // non-activity context.
       context.getApplicationContext().startActivity(intent1);
    }
}
