/*
 * Re-exports the ids of the progress bar, the title text and the web view of the in-app browser.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the view ids of the in-app browser.
 */
public final class Id {

	public static final int  progressBar = R.id.progressBar;
	public static final int  titleText = R.id.titleText;
	public static final int  webView = R.id.webView;
}
