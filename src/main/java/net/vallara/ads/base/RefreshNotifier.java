/*
 * Keeps a lazily created registry of refresh listeners; add and remove lock the instance, and the
 * list allows duplicates.
 */
package net.vallara.ads.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告刷新通知的监听登记
 */
public class RefreshNotifier {

    public interface Listener {
        void onRefresh();
    }

    private static RefreshNotifier instance;
    private final List<Listener> listeners = new ArrayList<>();

    public static synchronized RefreshNotifier getInstance() {
        if (instance == null) {
            instance = new RefreshNotifier();
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove takes out only the first equal entry, so a listener added twice needs two
     * calls.
     */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
