/*
 * One bucket of entries with its kind, year and month. PeriodGrouping fills it through the
 * package-private add, in the order it meets the entries, and getLabel turns it into a tab title.
 */
package com.obnomex.util.periods;

import com.obnomex.util.list.ListItem;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The entries of one period.
 */
public final class Period<T extends ListItem> {

	private final PeriodType type;
	private final int year;
	private final int month;
	private final List<T> items = new ArrayList<T>();

	Period(PeriodType type, int year, int month) {
		this.type = type;
		this.year = year;
		this.month = month;
	}

	final boolean matches(PeriodType type, int year, int month) {
		// The month is compared only for MONTH periods, so YEAR, ALL and NONE periods match on
		// kind and year alone; e.g. YEAR 2022 matches an entry of any month in 2022.
		return this.type == type && this.year == year && (type != PeriodType.MONTH || this.month == month);
	}

	final void add(T item) {
		items.add(item);
	}

	public final List<T> getItems() {
		// The live list, not a copy: changes made through it show in the period.
		return items;
	}

	public final PeriodType getType() {
		return type;
	}

	/**
	 * The tab label: allLabel for all entries, the year ("2023"), or the month name, followed by
	 * the year if withYear ("März 2024").
	 */
	public final String getLabel(String allLabel, boolean withYear) {
		switch (type) {
			case ALL:
				return allLabel;
			case YEAR:
				return Integer.toString(year);
			case MONTH:
				// month is used directly as the index into the German month names, 0 giving
				// January as ListItem defines it.
				String name = new DateFormatSymbols(Locale.GERMAN).getMonths()[month];
				return withYear ? name + " " + year : name;
			default:
				// Reached for NONE, which therefore gets an empty label.
				return "";
		}
	}
}
