/*
 * An immutable pair of dates; the Date objects are shared, not copied, so callers must not change
 * them.
 */
package com.obnomex.p4p.billing;

import java.util.Date;

/**
 * A licence period as worked out by SubscriptionStore.computePeriod; the start is inclusive and
 * the end exclusive.
 */
public final class Period {

	public final Date start, end;

	public Period(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
}
