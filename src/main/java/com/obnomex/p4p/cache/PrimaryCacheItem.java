/*
 * Cache item for files whose names start with '.', the default prefix; getPrefix always returns
 * '.'.
 */
package com.obnomex.p4p.cache;

import java.io.File;

public final class PrimaryCacheItem extends
		CacheItem {

	protected PrimaryCacheItem(File mFile, BitmapCache mManager) {
		super(mFile, mManager);
	}

	@Override
	public final char getPrefix() {
		return '.';
	}
}
