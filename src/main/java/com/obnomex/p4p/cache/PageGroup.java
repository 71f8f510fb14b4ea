/*
 * Collects the cache items of one group, identified by group ID, sub ID and date, and tracks which
 * page numbers it holds permanently. Items arrive from BitmapCache.loadAll through addItem, or are
 * created here through the cache as placeholders or temporary pages. In both cases the file name
 * carries this group's IDs and date. Every change ends with the cache's onChanged.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PageGroup {

	BitmapCache cache;
	int groupId;
	int subId;
	Date date;

	LinkedList<CacheItem> items = new LinkedList<CacheItem>();

	/**
	 * One list per prefix from getPrefixes, '.' included; BitmapCache.loadGroup fills the lists
	 * for items with other prefixes.
	 */
	Hashtable<Character, LinkedList<CacheItem>> itemsByPrefix = new Hashtable<Character, LinkedList<CacheItem>>();

	/**
	 * Page numbers of permanent items only, so hasPage ignores temporary pages.
	 */
	HashSet<Integer> pageIndexes = new HashSet<Integer>();

	public PageGroup(BitmapCache cache, int groupId, int subId, Date date) {
		this.cache = cache;
		this.groupId = groupId;
		this.subId = subId;
		this.date = date;
		final char[] prefixes = cache.getPrefixes();
		for (int i = 0x00; i < prefixes.length; i++) {
			itemsByPrefix.put(prefixes[i], new LinkedList<CacheItem>());
		}

	}

	/**
	 * Creates an empty placeholder item for the given page.
	 * 
	 * @param bitmap
	 *            dummy bitmap, does not do anything
	 * @param pageNumber
	 *            logical page number
	 * @return the new item, or null on failure
	 */
	public CacheItem createPlaceholder(Bitmap bitmap, int pageNumber) {
		// A null image makes the cache create an empty file, or reuse an existing one. Example:
		// group 10, sub 11, time 48 and page 2 give ".a_b_1c_2".
		CacheItem item = cache.createItem(null, BitmapCache
				.buildFileNameWithIndex(groupId, subId, date.getTime(),
						pageNumber));
		if (item != null) {
			pageIndexes.add(pageNumber);
			items.add(item);
			cache.onChanged();
		} else {
			item = null;
		}
		return item;

	}

	public List<CacheItem> getItems() {
		return items;
	}

	public void addItem(CacheItem item) {
		if (!item.isTemporary()) {
			pageIndexes.add(item.getPageNumber());
		}
		// Inserted at the front, so items added in order A, B end up as B, A.
		items.add(0x00, item);
		cache.onChanged();
	}

	public boolean hasPage(int pageNumber) {
		return pageIndexes.contains(pageNumber);
	}

	/**
	 * Stores the bitmap as a temporary item with pageNumber as the fourth name part and a time
	 * stamp as the fifth. The page is not added to pageIndexes.
	 */
	public final CacheItem
	addPage(Bitmap bitmap, int pageNumber) {
		CacheItem item = cache.addTemporaryItem(bitmap, groupId, subId,
				date.getTime(), pageNumber);
		if (item != null) {
			items.add(item);
			cache.onChanged();
			return item;
		} else {
			return null;
		}

	}

	public void removePage(int pageNumber) {
		pageIndexes.remove(pageNumber);
		for (Iterator<CacheItem> i = items.iterator(); i.hasNext();) {
			CacheItem item = i.next();
			// Only permanent copies of the page are deleted from disk and from the list; temporary
			// items with that page number stay.
			if (item.getPageNumber() == pageNumber && !item.isTemporary()) {
				cache.deleteItem(item);
				i.remove();
			}
		}
		cache.onChanged();
	}
}
