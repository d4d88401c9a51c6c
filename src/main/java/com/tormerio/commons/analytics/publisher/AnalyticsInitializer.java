/*
 * Passes the given context to AttributionManager.startIfAccepted; init holds no state and does
 * nothing else.
 */
package com.tormerio.commons.analytics.publisher;

import android.content.Context;

import net.vallara.common.analytics.attribution.AttributionManager;

public class AnalyticsInitializer {


    public static void init(Context context) {
        AttributionManager.startIfAccepted(context);
    }
}
