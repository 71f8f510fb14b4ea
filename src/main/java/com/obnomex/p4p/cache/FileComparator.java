/*
 * Compares files by plain name via String.compareTo, so sorting with it gives a case-sensitive,
 * character-by-character order of file names.
 */
package com.obnomex.p4p.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders cache files by name, which fixes the load order of BitmapCache.loadAll.
 */
final class FileComparator implements Comparator<File> {

	final BitmapCache cache;

	FileComparator(BitmapCache cache) {
		this.cache = cache;
	}

	@Override
	public final int compare(File a, File b) {
		return a.getName().compareTo(b.getName());
	}
}
