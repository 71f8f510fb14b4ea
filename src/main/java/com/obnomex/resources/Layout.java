/*
 * Re-exports the in-app browser's layout resource id.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the layout of the in-app browser.
 */
public final class Layout {

	public static final int  inappBrowser = R.layout.inapp_browser;
}
