/*
 * Page group with IDs -1 and no cache that never takes items or pages, creates no placeholders and
 * reports every page as absent. The super call survives a null cache because getPrefixes is
 * static.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.List;

public final class EmptyPageGroup extends
		PageGroup {

	public EmptyPageGroup() {
		super(null, -1, -1, null);
	}

	@Override
	public final CacheItem createPlaceholder(Bitmap bitmap, int index) {
		return null;
	}

	@Override
	public final List<CacheItem> getItems() {
		return items;
	}

	@Override
	public final void addItem(CacheItem item) {
	}

	@Override
	public final boolean hasPage(int pageIndex) {
		return false;
	}

	@Override
	public final void removePage(int pageIndex) {
	}
}
