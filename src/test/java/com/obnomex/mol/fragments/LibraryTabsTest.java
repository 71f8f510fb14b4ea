/*
 * Checks how PeriodGrouping turns list items into the library's date tabs. The first tab holds
 * every item. The months of the current year follow, newest first, then earlier years, newest
 * first. An undated item comes last, in a tab with an empty label.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;

import com.obnomex.util.list.ListItem;
import com.obnomex.util.periods.Period;
import com.obnomex.util.periods.PeriodGrouping;
import com.obnomex.util.periods.PeriodType;

import org.junit.Test;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The rule behind the library's date tabs: all, the months of this year, then earlier years. */
public class LibraryTabsTest {

	/**
	 * Builds an item that carries only a year and a zero-based month. Release time and order key
	 * are zero, so only year and month can set the grouping.
	 */
	static ListItem item(int year, int month) {
		return new ListItem() {
			public int getYear() { return year; }
			public int getMonth() { return month; }
			public long getReleaseTime() { return 0; }
			public int getOrderKey() { return 0; }
		};
	}

	@Test
	public void monthsOfThisYearThenEarlierYearsNewestFirstUndatedLast() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Both March items share month 2. The list below mixes the items out of order, so the
		// order of the tabs can only come from the grouping.
		ListItem jan = item(year, 0), mar = item(year, 2), mar2 = item(year, 2);
		ListItem lastYear = item(year - 1, 5), older = item(year - 3, 11), undated = item(0, 0);
		List<ListItem> items = Arrays.asList(jan, older, mar, lastYear, mar2, undated);
		List<Period<ListItem>> tabs = new PeriodGrouping<ListItem>(items).getPeriods();

		List<String> labels = new ArrayList<String>();
		for (Period<ListItem> p : tabs) {
			labels.add(p.getLabel("Alle", true));
		}
		String[] months = new DateFormatSymbols(Locale.GERMAN).getMonths();
		// Month 2 is indexed into the German month names and labelled before month 0, so for a
		// current year Y the labels run Alle, March Y, January Y, Y-1, Y-3, then an empty label
		// for year 0.
		assertEquals(Arrays.asList("Alle", months[2] + " " + year, months[0] + " " + year,
				Integer.toString(year - 1), Integer.toString(year - 3), ""), labels);
		assertEquals(items, tabs.get(0).getItems());
		// The two March items share one tab and keep their input order.
		assertEquals(Arrays.asList(mar, mar2), tabs.get(1).getItems());
		assertEquals(PeriodType.YEAR, tabs.get(3).getType());
		assertEquals(PeriodType.NONE, tabs.get(5).getType());
	}
}
