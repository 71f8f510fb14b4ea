/*
 * Sorts entries into tab periods in one pass, inside the constructor. Every entry goes into ALL,
 * and then into NONE, a MONTH period (current year or later) or a YEAR period. Dated periods are
 * found by linear search, and each new one is inserted at its sorted place, so the list stays
 * newest first as it grows. ALL comes first in the result, then the dated periods, then NONE.
 */
package com.obnomex.util.periods;

import com.obnomex.util.list.ListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Groups dated entries for tabs: first all entries, then one period per month of the current
 * year and one per earlier year, newest first. Entries without a year go into a NONE period.
 * The order of the entries is kept within each period.
 */
public final class PeriodGrouping<T extends ListItem> {

	private final List<Period<T>> periods = new ArrayList<Period<T>>();

	public PeriodGrouping(List<T> items) {
		// Read once at construction: entries from the current year or later get month periods, and
		// older ones get year periods.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		Period<T> all = new Period<T>(PeriodType.ALL, 0, 0);
		periods.add(all);
		List<Period<T>> dated = new ArrayList<Period<T>>();
		Period<T> none = null;
		for (T item : items) {
			all.add(item);
			int year = item.getYear();
			// The NONE period is created lazily, so it only exists when undated entries do; it is
			// appended after all dated periods.
			if (year <= 0) {
				if (none == null) none = new Period<T>(PeriodType.NONE, 0, 0);
				none.add(item);
				continue;
			}
			PeriodType type = year >= currentYear ? PeriodType.MONTH : PeriodType.YEAR;
			int month = item.getMonth();
			Period<T> period = null;
			for (Period<T> p : dated) {
				if (p.matches(type, year, month)) {
					period = p;
					break;
				}
			}
			if (period == null) {
				// A new period is inserted before its first entry is added; isNewer only looks at
				// periods that were already in the list, and each of those holds an entry.
				period = new Period<T>(type, year, month);
				// newest first
				int at = 0;
				while (at < dated.size() && isNewer(dated.get(at), type, year, month)) at++;
				// Insertion sort that skips every newer period; e.g. with [MONTH 2024/3, YEAR
				// 2023], a new MONTH 2024/1 stops at index 1, because 3 > 1 and 2023 < 2024.
				dated.add(at, period);
			}
			period.add(item);
		}
		periods.addAll(dated);
		if (none != null) periods.add(none);
	}

	private static boolean isNewer(Period<?> p, PeriodType type, int year, int month) {
		// The period's year and month come from its first entry, since Period exposes no getter
		// for them.
		int py = p.getItems().get(0).getYear();
		if (py != year) return py > year;
		// Same year but a different kind: a MONTH period counts as newer than a YEAR one.
		if (p.getType() != type) return p.getType() == PeriodType.MONTH;
		return type == PeriodType.MONTH && p.getItems().get(0).getMonth() > month;
	}

	/** The periods; the list may be changed by the caller. */
	public final List<Period<T>> getPeriods() {
		return periods;
	}
}
