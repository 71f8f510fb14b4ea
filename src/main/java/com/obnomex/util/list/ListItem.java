/*
 * The date and order accessors that period grouping reads from each entry. A year of 0 or less
 * counts as undated there.
 */
package com.obnomex.util.list;

/**
 * An entry of a dated list (an issue or a stack of issues), grouped into periods by
 * {@link com.obnomex.util.periods.PeriodGrouping}.
 */
public interface ListItem {

	int getYear();

	/** The month, 0 for January. */
	int getMonth();

	long getReleaseTime();

	int getOrderKey();
}
