/*
 * Orders objects by casting both to String and comparing them with the collator that TimeFormatter
 * supplies.
 */
package com.obnomex.util;

import java.text.Collator;
import java.util.Comparator;

final class CollatorComparator implements Comparator
{
	Collator collator = TimeFormatter.getCollator();

	@Override
	public final int compare( final Object x, final Object y )
	{
		final String sx = (String)x;
		final String sy = (String)y;
		return collator.compare( sx, sy );
	}
}
