/*
 * Adds whole calendar days to a date.
 */
package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the default time zone.
 */
public final class DateUtils {

	/** The date moved by the given number of days. */
	public static Date offset(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding to DAY_OF_YEAR carries into the year, so crossing a year end works. A negative
		// count moves back, and the time of day is kept.
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal.getTime();
	}
}
