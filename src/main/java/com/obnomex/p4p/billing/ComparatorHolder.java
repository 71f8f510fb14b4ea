/*
 * Keeps one shared static comparator that orders NamedItem values by name.
 */
package com.obnomex.p4p.billing;

import java.util.Comparator;

/**
 * Holder for comparators
 * 
 * 
 */
public final class ComparatorHolder {
	private static Comparator<NamedItem> nameComparator = new NamedItemNameComparator();
	
}
