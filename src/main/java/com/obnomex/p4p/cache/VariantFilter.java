/*
 * Filters directory listings by name prefix: a file passes as soon as its name starts with any of
 * the given names.
 */
package com.obnomex.p4p.cache;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name starts with one of the given names, i.e. every page and variant
 * file of one group.
 */
final class VariantFilter implements FilenameFilter {

	final BitmapCache cache;
	final String[] names;

	VariantFilter(BitmapCache cache, String[] names) {
		this.cache = cache;
		this.names = names;
	}

	@Override
	public final boolean accept(File dir, String name) {
		// The test is by prefix, not equality: with names {"12"}, both "12_1" and "120" pass, and
		// an empty names array rejects every file.
		for (String n : names) {
			if (name.startsWith(n)) {
				return true;
			}
		}
		return false;
	}
}
