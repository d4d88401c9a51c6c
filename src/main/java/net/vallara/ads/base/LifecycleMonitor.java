/*
 * A lazily created singleton that passes two signals on to registered listeners. The session-start
 * event from SessionEvents reaches ForegroundListeners, and connectivity broadcasts reach
 * NetworkListeners. Both hookups are made once, in the private constructor that getInstance runs.
 */
package net.vallara.ads.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.broadcast.EventListener;
import net.vallara.ads.common.broadcast.SessionEvents;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.Payload;

/**
 * 通知应用回到前台(会话开始)和网络变化
 */
public class LifecycleMonitor {

    public interface ForegroundListener {
        void onForeground();
    }

    public interface NetworkListener {
        void onNetworkChanged();
    }

    private static LifecycleMonitor instance;

    private final List<ForegroundListener> foregroundListeners = new ArrayList<>();
    private final List<NetworkListener> networkListeners = new ArrayList<>();

    private LifecycleMonitor() {
        SessionEvents.subscribe("net.acb.diverse.session.SESSION_START", new EventListener() {
            @Override
            public void onEvent(String event, Payload data) {
                for (ForegroundListener listener : getForegroundListeners()) {
                    listener.onForeground();
                }
            }
        });
        // If AppContext has no context yet when the singleton is built, no receiver is registered
        // and NetworkListeners never hear anything, since the constructor runs only once.
        Context context = AppContext.getContext();
        if (context != null) {
            // Registered without a Handler, so onReceive runs on the main thread.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (NetworkListener listener : getNetworkListeners()) {
                        listener.onNetworkChanged();
                    }
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized LifecycleMonitor getInstance() {
        if (instance == null) {
            instance = new LifecycleMonitor();
        }
        return instance;
    }

    public synchronized void addForegroundListener(ForegroundListener listener) {
        foregroundListeners.add(listener);
    }

    public synchronized void addNetworkListener(NetworkListener listener) {
        networkListeners.add(listener);
    }

    /**
     * Listeners are copied under the lock and called on the copy, so a callback may add listeners
     * without a ConcurrentModificationException, and the lock is not held during calls.
     */
    private synchronized List<ForegroundListener> getForegroundListeners() {
        return new ArrayList<>(foregroundListeners);
    }

    private synchronized List<NetworkListener> getNetworkListeners() {
        return new ArrayList<>(networkListeners);
    }
}
