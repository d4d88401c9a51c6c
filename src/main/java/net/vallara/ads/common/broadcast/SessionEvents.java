/*
 * Static front for two buses. Ordinary events go to a global in-process bus, while the two session
 * event names are fed into a separate session bus by a system broadcast receiver. That receiver is
 * registered on the first session subscription and unregistered once the session bus has no
 * listeners left. Both mutators are synchronized on the class, so registering and unregistering
 * the receiver cannot interleave.
 */
package net.vallara.ads.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.vallara.ads.common.concurrent.AppContext;

/**
 * A special publish-subscribe utility for handling session
 * events and broadcast events.
 */
public class SessionEvents {

    /**
     * Non-null while a registration is considered active; subscribe checks it so that the receiver
     * is registered at most once.
     */
    private static BroadcastReceiver sessionReceiver;
    private static final EventBus globalBus = new EventBus();
    private static final EventBus sessionBus = new EventBus();

    public static void post(String event) {
        globalBus.post(event);
    }

    public synchronized static void subscribe(String event, EventListener listener) {
        if (!"net.acb.diverse.session.SESSION_START".equals(event) && !"net.acb.diverse.session.SESSION_END".equals(event)) {
            globalBus.subscribe(event, listener);
        } else {

            if (sessionReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("net.acb.diverse.session.SESSION_START");
                filter.addAction("net.acb.diverse.session.SESSION_END");

                sessionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Each broadcast action becomes an event name on the session bus, with a
                        // null payload.
                        sessionBus.dispatch(intent.getAction(), null);
                    }
                };
                // Only senders holding the package-scoped permission can deliver these actions to
                // the receiver.
                AppContext.getContext().registerReceiver(sessionReceiver, filter, PermissionNames.getPermissionName(AppContext.getContext()), null);
            }

            sessionBus.subscribe(event, listener);
        }
    }

    public synchronized static void unsubscribe(EventListener listener) {
        globalBus.unsubscribe(listener);
        sessionBus.unsubscribe(listener);

        if (sessionReceiver != null) {
            // Only the session bus is checked here, because the receiver serves session listeners
            // alone.
            if (sessionBus.isEmpty()) {
                try {
                    AppContext.getContext().unregisterReceiver(sessionReceiver);
                    // If unregistering throws, the field stays set and the next unsubscribe tries
                    // again.
                    sessionReceiver = null;
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
    }
}
