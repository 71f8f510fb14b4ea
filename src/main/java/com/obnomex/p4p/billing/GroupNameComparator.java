package com.obnomex.p4p.billing;

import java.text.Collator;
import java.util.Comparator;

 /**
  * 
 * Comparator for class ProductGroup
 * <p>
 * A Collator performs locale-sensitive String comparison.
 *
 */
final class GroupNameComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		ProductGroup g1 = (ProductGroup) o1;
		ProductGroup g2 = (ProductGroup) o2;

		// Collator.getInstance uses the default locale at the time of each comparison.
		return Collator.getInstance().compare(g1.getName(), g2.getName());
	}


}
