/*
 * Orders NamedItem values by locale-sensitive collation of their names. An item with a null name
 * sorts before all others, and two null names compare as equal.
 */
package com.obnomex.p4p.billing;

import java.text.Collator;
import java.util.Comparator;

 /**
  * 
 * Compares named items by name
 *
 */
final class NamedItemNameComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		NamedItem g1 = (NamedItem) o1;
		NamedItem g2 = (NamedItem) o2;
		if (g1.getName() == null) {
			return g2.getName() == null ? 0 : -1;
		}
		if (g2.getName() == null) {
			return 1;
		}
		return Collator.getInstance().compare(g1.getName(), g2.getName());
	}

}
