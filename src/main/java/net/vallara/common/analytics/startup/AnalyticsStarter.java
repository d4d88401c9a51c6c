/*
 * Wires two analytics loggers to the app's session events and then starts attribution.
 */
package net.vallara.common.analytics.startup;

import android.content.Context;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.events.GlobalEventCenter;
import com.tormerio.commons.settings.ParamBundle;

import net.vallara.common.analytics.loggers.FacebookLogger;
import net.vallara.common.analytics.loggers.FlurryLogger;

/**
 * Sets up the analytics loggers: events go to Flurry, both loggers run with the app's sessions, and attribution
 * starts if the user accepted it.
 */
class AnalyticsStarter {
	/**
	 * Every call creates new logger instances and registers another pair of listeners.
	 */
	static void start(final Context context) {
		final FlurryLogger flurryLogger = new FlurryLogger(context);
		final FacebookLogger facebookLogger = new FacebookLogger();
		// Flurry is registered as the event sink before any session listener exists.
		EventLogger.setFlurryLogger(flurryLogger);

		// Both loggers are started together on session start and stopped together on session end,
		// so they share one lifetime.
		GlobalEventCenter.addListener("hs.app.session.SESSION_START", new EventListener() {
			@Override
			public void onEvent(String eventName, ParamBundle param) {
				flurryLogger.start(context);
				facebookLogger.start(context);
			}
		});
		GlobalEventCenter.addListener("hs.app.session.SESSION_END", new EventListener() {
			@Override
			public void onEvent(String eventName, ParamBundle param) {
				flurryLogger.stop();
				facebookLogger.stop();
			}
		});

		// Runs only after both listeners are registered.
		com.tormerio.commons.analytics.publisher.AnalyticsInitializer.init(context);
	}
}
