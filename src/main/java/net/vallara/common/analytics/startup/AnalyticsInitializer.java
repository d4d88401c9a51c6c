/*
 * Hands analytics startup to AnalyticsStarter with the given context.
 */
package net.vallara.common.analytics.startup;

import android.content.Context;

public class AnalyticsInitializer {
	public static void initialize(Context context) {
		AnalyticsStarter.start(context);
	}
}
