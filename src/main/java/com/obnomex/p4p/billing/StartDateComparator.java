/*
 * Orders purchase records by start date, earliest first; equal dates compare as 0.
 */
package com.obnomex.p4p.billing;

import java.util.Comparator;

/**
 * Compares start date
 * 
 * 
 */
final class StartDateComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		PurchaseRecord p1 = (PurchaseRecord) o1;
		PurchaseRecord p2 = (PurchaseRecord) o2;

		return p1.getStartDate().before(p2.getStartDate()) ? -1 : p1
				.getStartDate().after(p2.getStartDate()) ? 1 : 0;
	}

}
