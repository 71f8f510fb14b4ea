package com.obnomex.p4p.billing;

import java.text.Collator;
import java.util.Comparator;

 /**
  * 
 * Comparator for class ProductGroup
 * <p>
 * A Collator performs locale-sensitive String comparison against group full name
 *
 */
final class GroupFullNameComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		ProductGroup g1 = (ProductGroup) o1;
		ProductGroup g2 = (ProductGroup) o2;
		// Full names can be null, and Collator does not accept null.
		return Collator.getInstance().compare(g1.getFullName() == null ? "" : g1.getFullName(),
				g2.getFullName() == null ? "" : g2.getFullName());
	}

}
