/*
 * Routes named events to subscribed listeners: each event name maps to its own listener list, and
 * dispatch takes a snapshot of that list and calls each listener's onEvent on the calling thread.
 * The outer map is guarded by its own monitor, while each list locks on itself, so no lock is held
 * while a listener runs. postOnMain and postToMain move the dispatch onto the main looper thread
 * and block the caller until it finishes. unsubscribe removes a listener from every event and
 * drops lists that become empty.
 */
package net.vallara.ads.common.broadcast;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.Payload;

/**
 * An ad hoc publish-subscribe library base.
 */
public class EventBus {
    /**
     * Shared with PostingListener, which falls back to it when it has no handler of its own.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An entry is created on the first subscribe for a name and removed by unsubscribe once its
     * list is empty.
     */
    private final HashMap<String, ListenerList> listeners = new HashMap<String, ListenerList>();

    public void post(String event) {
        // Same as dispatch with a null payload, so listeners receive data == null.
        dispatch(event, null);
    }

    public void subscribe(String event, EventListener listener) {
        // A null listener is rejected before any entry is created, so it never leaves an empty
        // list in the map.
        if (listener == null) {
            return;
        }

        synchronized (this.listeners) {
            ListenerList list = this.listeners.get(event);
            if (list == null) {
                list = new ListenerList();
                this.listeners.put(event, list);
            }

            // Subscribing the same listener twice to one event has no effect, because
            // ListenerList.add skips duplicates.
            list.add(listener);
        }
    }

    public void dispatch(String event, Payload data) {
        AdLog.debug(event + " " + data);

        ListenerList list;
        // Only the lookup runs under the map lock, so a listener can subscribe or unsubscribe
        // during dispatch without blocking on this bus.
        synchronized (this.listeners) {
            list = this.listeners.get(event);
        }

        if (list != null) {
            list.dispatch(event, data);
        }

    }

    public void unsubscribe(EventListener listener) {
        synchronized (this.listeners) {
            // Every event's list is visited because one listener may be registered under several
            // names; the iterator's remove lets the map shrink during the loop.
            Iterator<Map.Entry<String, ListenerList>> i = listeners.entrySet().iterator();

            while (i.hasNext()) {
                ListenerList listenerList = i.next().getValue();
                listenerList.remove(listener);

                if (listenerList.isEmpty()) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Check if the event bus has any listeners.
     *
     * @return true if there is no listeners, false otherwise.
     */
    public boolean isEmpty() {
        synchronized (this.listeners) {
            return this.listeners.isEmpty();
        }
    }

    boolean isSubscribed(String event, EventListener listener) {
        synchronized (this.listeners) {
            ListenerList list = this.listeners.get(event);
            return list != null && list.contains(listener);
        }
    }

    /**
     * Runs the task inline when already on the main thread. Otherwise it posts the task to the
     * main looper and waits on a private lock until the posted task has run and notified. The
     * caller holds the lock from before the post until wait releases it, so the notify cannot
     * happen before the caller is waiting.
     */
    private void runOnMainThread(final Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            final Object lock = new Object();
            synchronized (lock) {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            runnable.run();
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                    lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void postToMain(final String event) {
        postOnMain(event, null);
    }

    /**
     * A background caller blocks until every listener for the event has run on the main thread.
     */
    public void postOnMain(final String event, final Payload data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dispatch(event, data);
            }
        });
    }

    /**
     * Holds one event's listeners in subscription order with no duplicates; each mutation, and the
     * snapshot in dispatch, locks on the list itself.
     */
    private class ListenerList {
        private final List<EventListener> callbacks = new ArrayList<EventListener>();

        void dispatch(String name, Payload data) {
            EventListener[] snap;
            synchronized (this) {
                // The array copy is made under the lock, so listeners can add or remove
                // subscriptions during the loop without a ConcurrentModificationException; such
                // changes take effect on the next dispatch.
                snap = new EventListener[this.callbacks.size()];
                this.callbacks.toArray(snap);
            }

            for (EventListener listener : snap) {
                listener.onEvent(name, data);
            }
        }

        void add(EventListener listener) {
            synchronized (this) {
                if (listener != null && !this.callbacks.contains(listener)) {
                    this.callbacks.add(listener);
                }
            }
        }

        boolean isEmpty() {
            return this.callbacks.isEmpty();
        }

        boolean remove(EventListener listener) {
            synchronized (this) {
                return this.callbacks.remove(listener);
            }
        }


        boolean contains(EventListener listener) {
            synchronized (this) {
                return this.callbacks.contains(listener);
            }
        }
    }
}
