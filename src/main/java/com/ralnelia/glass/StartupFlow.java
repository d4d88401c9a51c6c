package com.ralnelia.glass;

import android.app.Activity;

/**
 * The steps FlashlightActivity waits for when it is created; the listener hears when they are done or failed.
 * The app has no such steps of its own, so start() has nothing to run and the listener is not called.
 */
public class StartupFlow {

    public interface Listener {
        void onComplete();

        void onFailure();
    }

    private Listener listener;

    public StartupFlow(Activity activity) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
    }

    public void stop() {
        listener = null;
    }
}
