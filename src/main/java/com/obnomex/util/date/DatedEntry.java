/*
 * Read-only access to an entry's year, month, time value and list index.
 */
package com.obnomex.util.date;

/**
 * An entry with a date and an index in its list.
 */
public interface DatedEntry {

	int getYear();

	int getMonth();

	long getTime();

	int getIndex();
}
