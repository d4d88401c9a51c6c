/*
 * Calls a ContentProvider method through the application's ContentResolver, retrying up to three
 * times until a non-null Bundle comes back, and reports SecurityExceptions to two analytics sinks.
 * recordStartTime stamps a reference time. The first failure report in a process includes a coarse
 * bucket of the time elapsed since that stamp; later reports carry only the failing URI.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.eventtracking.core.api.EventTracker;
import com.eventtracking.core.api.TrackedEvent;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.settings.Logger;

public class ProviderCaller {

	/**
	 * Process-wide flag, so only the first failing call carries the TimeSpan and FirstUri
	 * attributes.
	 */
	private static boolean failureReported = false;
	private static long lastCallTime = 0;

	public static Bundle callWithRetry(Context context, Uri uri, String method, String arg, Bundle extras) {
		int callCnt = 0;
		int securityExceptionCnt = 0;
		Bundle bundle = null;
		// An IllegalArgumentException stops retrying at once. A SecurityException or a null result
		// counts as an attempt and is followed by a 3 ms pause.
		while (callCnt < 3) {
			try {
				bundle = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
			} catch (SecurityException e) {
				securityExceptionCnt++;
			} catch (IllegalArgumentException e) {
				break;
			}

			if (bundle != null) {
				break;
			}

			callCnt++;
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (securityExceptionCnt != 0) {

			if (!failureReported) {
				failureReported = true;
				String timeSpan = "";
				long delta = System.currentTimeMillis() - lastCallTime;
				delta /= 1000;
				// Coarse bucket of the time elapsed since recordStartTime()
				String unit = "s";
				// Bucketing example: 45 s gives "4s", 125 s gives "0m", 3 h gives "1h" and 50 h
				// gives "2d". Without recordStartTime, lastCallTime is 0 and the span counts from
				// the epoch.
				if (delta >= 60) {
					delta /= 60;
					unit = "m";
					if (delta >= 60) {
						delta /= 60;
						unit = "h";
						if (delta >= 24) {
							delta /= 24;
							unit = "d";
						} else {
							delta /= 2;
						}
					} else {
						delta /= 10;
					}
				} else {
					delta /= 10;
				}
				timeSpan = delta + unit;
				try {
					// The tracker's attribute key includes the unit, for example "TimeSpanm",
					// while EventLogger receives a plain "TimeSpan" key.
					EventTracker.getInstance().logEvent(new TrackedEvent("ContentProviderUtils_Failed").putAttribute("Reason", "SecurityException" + securityExceptionCnt).putAttribute("TimeSpan" + unit, timeSpan).putAttribute("FirstUri", uri.toString()));
				} catch (Throwable tr) {
					Logger.error(tr.getMessage());
				}

				EventLogger.logEvent("ContentProviderUtils_Failed", "Reason", "SecurityException" + securityExceptionCnt, "TimeSpan", timeSpan, "FirstUri", uri.toString());
			} else {
				try {
					EventTracker.getInstance().logEvent(new TrackedEvent("ContentProviderUtils_Failed").putAttribute("Reason", "SecurityException" + securityExceptionCnt).putAttribute("ErrorUri", uri.toString()));
				} catch (Throwable tr) {
					Logger.error(tr.getMessage());
				}

				EventLogger.logEvent("ContentProviderUtils_Failed", "Reason", "SecurityException" + securityExceptionCnt, "ErrorUri", uri.toString());
			}
		}

		return bundle;
	}

	public static Bundle callWithRetry(Uri uri, String method, String arg, Bundle extras) {
		return ProviderCaller.callWithRetry(AppFramework.getApplication(), uri, method, arg, extras);
	}

	public static void recordStartTime() {
		lastCallTime = System.currentTimeMillis();
	}
}
