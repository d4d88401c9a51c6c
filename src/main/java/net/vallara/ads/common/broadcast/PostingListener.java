/*
 * Wraps another listener so that each event is handed to a handler's thread, the shared main
 * handler by default. It is delivered there only if the wrapped listener is still subscribed to
 * the stored name at that moment, and delivery passes the stored name rather than the incoming
 * event name.
 */
package net.vallara.ads.common.broadcast;

import android.os.Handler;

import net.vallara.ads.common.concurrent.Payload;

class PostingListener implements EventListener {
    EventListener listener;
    Handler handler;
    EventBus bus;
    String name;

    @Override
    public void onEvent(final String event, final Payload data) {
        (this.handler == null ? EventBus.mainHandler : this.handler).post(new Runnable() {
            @Override
            public void run() {
                if (PostingListener.this.bus.isSubscribed(PostingListener.this.name, PostingListener.this.listener)) {
                    PostingListener.this.listener.onEvent(PostingListener.this.name, data);
                }
            }
        });
    }
}
