/*
 * Subscribes one listener to the session start, session end and MoPub init events, then drives an
 * activity through create, start and stop and posts the init event twice around an unsubscribe.
 * The recorded list must hold start, end and a single init event in that order, which shows that
 * events posted after unsubscribe are not delivered.
 */
package net.vallara.ads.common.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.Payload;
import net.vallara.ads.common.session.SessionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionEventsTest {

    @Test
    public void sessionBroadcastsAndEventsReachSubscribers() {
        final List<String> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(String event, Payload payload) {
                events.add(event);
            }
        };
        // AppContext gets the application before any subscription or post.
        AppContext.init(RuntimeEnvironment.getApplication());
        SessionEvents.subscribe("net.acb.diverse.session.SESSION_START", listener);
        SessionEvents.subscribe("net.acb.diverse.session.SESSION_END", listener);
        SessionEvents.subscribe("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH", listener);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // Idling the main looper lets the start broadcast reach the listener before the session
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, SessionTracker.isSessionActive());
        // Stopping the only started activity is what is expected to bring the SESSION_END event.
        activity.stop();
        shadowOf(Looper.getMainLooper()).idle();
        SessionEvents.post("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH");
        SessionEvents.unsubscribe(listener);
        // This second post comes after unsubscribe, so it must not add a fourth entry.
        SessionEvents.post("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH");

        assertEquals("[net.acb.diverse.session.SESSION_START, net.acb.diverse.session.SESSION_END, "
                + "net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH]", events.toString());
    }
}
