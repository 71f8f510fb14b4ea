/*
 * Sets a calendar's time-of-day fields to zero, in that calendar's own time zone.
 */
package com.obnomex.util;

import java.util.Calendar;

/**
 * Calendar helpers.
 */
public final class CalendarUtils {

	/** Sets the calendar to midnight of its day and returns it. */
	public static Calendar normalize(Calendar cal) {
		// Changes and returns the same instance; for example, 14:35:10.250 becomes 00:00:00.000 of
		// the same day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
