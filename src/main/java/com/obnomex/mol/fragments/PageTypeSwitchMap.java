/*
 * Lookup table filled once in the static initializer; it is sized by NAVIGATION_DRAWER, the
 * highest page type, so each type from 1 to 8 has a slot.
 */
package com.obnomex.mol.fragments;

import com.obnomex.mol.PageType;

/**
 * Maps a page type to its drawer menu position: values[type - 1] is 1 kiosk, 2 library,
 * 3 bookmarks, 4 search, 5 radar, and 0 for the pages without a menu button.
 */
final class PageTypeSwitchMap {

	static final int[] values = new int[PageType.NAVIGATION_DRAWER];

	static {
		// Example: RADAR is 5, so values[4] is 5. SETTINGS (6) leaves values[5] at 0, and a type
		// outside 1 to 8 throws ArrayIndexOutOfBoundsException.
		values[PageType.KIOSK - 1] = 1;
		values[PageType.LIBRARY - 1] = 2;
		values[PageType.MERKZETTEL - 1] = 3;
		values[PageType.SEARCH - 1] = 4;
		values[PageType.RADAR - 1] = 5;
	}

	private PageTypeSwitchMap() {
	}
}
