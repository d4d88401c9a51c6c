package net.vallara.common.utils;

import java.util.Date;
import java.util.TimeZone;

public class DaylightTimeAdjuster {

	/**
	 * The raw zone offset is always removed. The DST amount is removed only if the time stays
	 * inside daylight time after the shift.
	 */
	public static long adjustForDaylightSaving(long time) {
		TimeZone tz = TimeZone.getDefault();
		Date date = new Date(time - tz.getRawOffset());

		// Subtract the DST offset only if the result is still within daylight time
		if (tz.inDaylightTime(date)) {
			Date trial = new Date(date.getTime() - (tz.getDSTSavings()));

			if (tz.inDaylightTime(trial))
				date = trial;
		}
		return date.getTime();
	}


}
