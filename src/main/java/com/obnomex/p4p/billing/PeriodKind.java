/*
 * Integer constants with a private constructor. all() returns a clone, so callers such as
 * PeriodSwitchMap cannot change ALL.
 */
package com.obnomex.p4p.billing;

/**
 * Kinds of product period, stored as Product.periodType. The values run from 1 to 10 so that
 * all()[i] == i + 1 (Product writes periodType - 1) and PeriodSwitchMap can map them one to one:
 * 1 to 3 give no store entry, 4 is a single issue entry and 5 to 10 are period entries.
 */
public final class PeriodKind {

	public static final int NONE = 1;
	public static final int PROBE = 2;
	public static final int CURRENT = 3;
	public static final int SINGLE = 4;
	public static final int MONTH = 5;
	public static final int TWO_MONTHS = 6;
	public static final int QUARTER = 7;
	public static final int HALF_YEAR = 8;
	public static final int YEAR = 9;
	public static final int DAYS = 10;

	/**
	 * Order must match the values, because ALL[i] is i + 1 and Product and PeriodSwitchMap depend
	 * on that; a new kind must be appended with the next value.
	 */
	private static final int[] ALL = { NONE, PROBE, CURRENT, SINGLE, MONTH, TWO_MONTHS, QUARTER, HALF_YEAR, YEAR, DAYS };

	private PeriodKind() {
	}

	/** All kinds in value order; a new array on each call. */
	public static int[] all() {
		return ALL.clone();
	}
}
