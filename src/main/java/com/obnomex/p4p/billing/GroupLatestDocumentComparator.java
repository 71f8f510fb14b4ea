/*
 * Orders product groups by latest document, newest first, and puts groups without a latest
 * document (or null groups) last. When release dates tie, it falls back to
 * ProductGroup.nameComparator.
 */
package com.obnomex.p4p.billing;

import java.util.Comparator;

 /**
  * 
 * Comparator for class ProductGroup
 * <p>
 * compares against latest document or name as fallback
 */
final class GroupLatestDocumentComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		ProductGroup g1 = (ProductGroup) o1;
		ProductGroup g2 = (ProductGroup) o2;

		if (g1 == null || g1.getLatestDocument() == null)
			return (g2 == null || g2.getLatestDocument() == null) ? 0 : 1;
		if (g2 == null || g2.getLatestDocument() == null)
			return -1;

		// g2 is compared to g1, not the reverse, so later release dates sort first.
		int res = g2.getLatestDocument().getReleaseDate()
				.compareTo(g1.getLatestDocument().getReleaseDate());

		return res == 0 ? ProductGroup.nameComparator.compare(g1, g2) : res;
	}
}
