/*
 * Gives the in-app browser's open and close animation ids names in this package.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the transitions of the in-app browser.
 */
public final class Anim {

	public static final int  browserOpen = R.anim.browser_open;
	public static final int  browserClose = R.anim.browser_close;
}
