/*
 * Handles a tap on the small home-screen widget. It redraws every ButtonWidgetSmall instance with
 * the on image, sets FlashConfig.startedByWidget to 1 and launches FlashlightActivity in a new
 * task.
 */
package com.ralnelia.glass;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.config.FlashConfig;

public class SmallStartLightReceiver extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteViews view = new RemoteViews(context.getPackageName(),R.layout.button_widget_layout_small);
        // The whole widget layout is replaced by this RemoteViews, which only carries the new
        // image.
        view.setImageViewResource(R.id.widgetbtnsmall, R.drawable.on_w);
        
        ComponentName widget = new ComponentName(context, ButtonWidgetSmall.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.updateAppWidget(widget, view);
        
        // 1 marks a launch from the small widget. StartLightReceiver sets 2 for the regular one.
        FlashConfig.startedByWidget=1;
        // Builds the target class name as the package plus ".FlashlightActivity". NEW_TASK is
        // needed because a receiver's context is not an activity.
        StringBuffer buffer=new StringBuffer();
        buffer.append("com.ralnelia.glass");
        buffer.append("."+"FlashlightActivity");
        Intent intent1=new Intent();
        intent1.setClassName(context,buffer.toString());
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent1);
    }
 
}
