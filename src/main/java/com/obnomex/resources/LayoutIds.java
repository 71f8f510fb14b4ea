package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds a reference to an application layout resource.
 */
public final class LayoutIds {

	/**
	 * Resolved from the generated R class of the app package.
	 */
	public static final int  VALUE = R.layout.main;
	public static final int  main_menu = R.menu.main_menu;
}
