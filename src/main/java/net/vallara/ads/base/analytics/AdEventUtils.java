/*
 * Helpers for ad analytics. They turn millisecond durations into two-second bucket labels, copy up
 * to three ad ids into an event map, and replay an event several times to FirebaseEventLogger on
 * the main handler. updateAdsCount persists a per-placement ad count under "AdsCount_<placement
 * name>". discardDeadAds later reports any stored nonzero count as that many "ad_discard" events
 * with reason "dead", then resets the count to zero.
 */
package net.vallara.ads.base.analytics;

import java.util.HashMap;
import java.util.Map;

import net.vallara.AcbAdsManager;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.common.preference.PrefsManager;
import net.vallara.ads.config.PlacementConfig;

public class AdEventUtils {
    private static String formatTimeRange(double time, double limit, double step) {
        // Finds the step-wide bucket below limit that holds time, e.g. "2.0-4.0s"
        for (double t = 0; t < limit; t += step) {
            if (t <= time && time < t + step) {
                return t + "-" + (t + step) + "s";
            }
        }

        // Reached when time is at or past limit, or negative, so 45 seconds against a limit of 30
        // gives "30.0s-".
        return limit + "s-";
    }

    public static String formatDurationShort(long duration) {
        // Milliseconds become seconds before bucketing: 5300 gives 5.3, which falls in the t=4
        // bucket as "4.0-6.0s"; the long form differs only in its 60-second limit.
        return formatTimeRange((float) duration / 1000, 30, 2);
    }

    public static String formatDurationLong(long duration) {
        return formatTimeRange((float) duration / 1000, 60, 2);
    }

    public static void logEventRepeatedly(final String eventName, final Map<String, String> params, final int count) {
        // The loop runs later on the main handler, so the events are sent after this method
        // returns; a count of zero or less sends nothing.
        ThreadHandlers.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < count; i++) {
                    if (AcbAdsManager.firebaseAnalytics != null) {
                        FirebaseEventLogger.logAdEvent(eventName, params);
                    }
                }
            }
        });
    }

    public static void putIds(final Map<String, String> params, String[] placementAdIds) {
        if (placementAdIds != null && placementAdIds.length > 0) {
            for (int i = 0; i < placementAdIds.length; i++) {
                // Position decides the key: index 0 writes id0, index 1 writes id1, and every
                // later index writes id2.
                if (i == 0) {
                    params.put("id0", placementAdIds[0]);
                } else if (i == 1) {
                    params.put("id1", placementAdIds[1]);
                } else {
                    params.put("id2", placementAdIds[2]);
                }
            }
        } else {
            // A null or empty array still leaves id0 set, so the id-joining code in the loggers
            // always finds a nonempty id0.
            params.put("id0", "defaultId");
        }
    }

    public static void discardDeadAds(PlacementConfig placementConfig) {
        String key = "AdsCount_" + placementConfig.getPlacementName();
        Integer count = PrefsManager.getInstance().getInt(key, 0);

        if (count != 0) {
            AdLog.verbose("AcbAdPlacementController_AdsCount", "Dead Ads: " + count);

            Map<String, String> params = new HashMap<>();
            params.put("placement_name", placementConfig.getPlacementName());
            params.put("reason", "dead");

            logEventRepeatedly("ad_discard", params, count);

            // The count is reset as soon as the discard events are queued, so the same dead ads
            // are not reported again on the next call.
            PrefsManager.getInstance().putInt(key, 0);
        }
    }

    public static void updateAdsCount(PlacementConfig placementConfig, int count) {
        String key = "AdsCount_" + placementConfig.getPlacementName();
        int oldCount = PrefsManager.getInstance().getInt(key, 0);
        // Writes only when the value differs, avoiding a preference write when the count is
        // unchanged.
        if (oldCount != count) {
            AdLog.verbose("AcbAdPlacementController_AdsCount", "Count changed: " + oldCount + " to " + count);
            // has changed
            PrefsManager.getInstance().putInt(key, count);
        }
    }
}
