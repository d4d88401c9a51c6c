/*
 * Creates one background HandlerThread with a handler for it, plus a handler on the main looper,
 * and hands both out as a process-wide singleton. The holder class defers construction until the
 * first getInstance call and relies on class initialization for thread safety.
 */
package net.vallara.ads.common.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHandlers {

    private Handler workHandler;
    private Handler mainHandler;

    private static class SingletonHolder {
        private static final ThreadHandlers instance = new ThreadHandlers();
    }

    public static final ThreadHandlers getInstance() {
        return SingletonHolder.instance;
    }

    private ThreadHandlers() {
        HandlerThread thread = new HandlerThread("net.vallara.goldeneye");
        // getLooper blocks until the started thread has prepared its looper, so the thread must be
        // started first.
        thread.start();
        workHandler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
