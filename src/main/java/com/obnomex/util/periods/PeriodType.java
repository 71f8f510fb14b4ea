/*
 * The four kinds. PeriodGrouping decides which kind a period gets, and Period.getLabel decides how
 * it is shown.
 */
package com.obnomex.util.periods;

/**
 * The kind of a {@link Period}: all entries, one year, one month, or entries without a date.
 */
public enum PeriodType {
	NONE, ALL, YEAR, MONTH
}
