package com.ralnelia.glass;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The companion service WidgetService starts next to itself; it has no work of its own.
 */
public class DummyService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
