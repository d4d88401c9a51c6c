/*
 * Sticky foreground service. Its first start promotes it with the notification from
 * NotificationHelper and starts DummyService. Whenever it is destroyed, it asks DeviceUtils to
 * start it again.
 */
package com.ralnelia.glass;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnelia.glass.util.DeviceUtils;

public class WidgetService extends Service {

    /**
     * Guards the one-time setup so repeated start commands do not post the notification again or
     * restart DummyService. It is false in each new instance.
     */
    private boolean started;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests a new start as soon as the service is torn down.
        DeviceUtils.startServiceSafely(getApplicationContext(), new Intent(
                getApplicationContext(), WidgetService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            // NotificationHelper.getInstance(Context) must already have run, because the
            // no-argument form returns null before then.
            startForeground(2, NotificationHelper.getInstance()
                    .createForegroundNotification());
            started = true;
            // start companion dummy service
            DeviceUtils.startServiceSafely(this, new Intent(this,
                    DummyService.class));
        }
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
