package com.tormerio.commons.events;

import android.os.Handler;

import com.tormerio.commons.settings.BaseUtils;

// Delivers the event on the given handler while the wrapped listener is still registered
class EventCenter$1 implements EventListener {
    Handler handler;
    String event;
    EventListener listener;
    EventCenter eventCenter;

    @Override
    public void onEvent(String eventName, final BaseUtils param) {
        (handler == null ? EventCenter.mainHandler : handler).post(new Runnable() {
            @Override
            public void run() {
                if (eventCenter.hasListener(event, listener)) {
                    listener.onEvent(event, param);
                }
            }
        });
    }
}
