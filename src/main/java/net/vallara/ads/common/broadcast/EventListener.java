/*
 * Callback for bus subscribers; it receives the event name and a payload that may be null.
 */
package net.vallara.ads.common.broadcast;

import net.vallara.ads.common.concurrent.Payload;

public interface EventListener {
    void onEvent(String event, Payload data);
}
