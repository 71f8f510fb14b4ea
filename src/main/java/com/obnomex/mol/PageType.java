/*
 * Integer constants for the page types. PageTypeSwitchMap sizes its table by NAVIGATION_DRAWER and
 * indexes it with type minus 1, so a type above 8 or below 1 has no slot there.
 */
package com.obnomex.mol;

/**
 * Page types of the screens hosted by MainActivity (MolBaseFragment.getPageType). The first five
 * follow the drawer's menu order.
 */
public final class PageType {

	public static final int KIOSK = 1;
	public static final int LIBRARY = 2;
	public static final int MERKZETTEL = 3;
	public static final int SEARCH = 4;
	public static final int RADAR = 5;
	public static final int SETTINGS = 6;
	public static final int CHOOSE_MAIN_ISSUE = 7;
	public static final int NAVIGATION_DRAWER = 8;

	private PageType() {
	}
}
