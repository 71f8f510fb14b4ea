package com.obnomex.p4p.billing;

import java.util.Comparator;

 /**
  * 
 * Comparator for class ProductGroup
 * <p>
 * compares against order or name as fallback
 *
 */
final class GroupOrderComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		ProductGroup g1 = (ProductGroup) o1;
		ProductGroup g2 = (ProductGroup) o2;

		// Subtraction can overflow when orders are far apart, such as a negative order against
		// Integer.MAX_VALUE.
		int res = g1.getOrder() - g2.getOrder();

		// Equal order falls back to name order.
		return res == 0 ? ProductGroup.nameComparator.compare(g1, g2) : res;
	}


}
