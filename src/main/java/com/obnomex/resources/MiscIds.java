package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds a reference to an application view id.
 */
public final class MiscIds {

	/**
	 * Resolved from the generated R class of the app package.
	 */
	public static final int  VALUE = R.id.webView;
	public static final int  DIALOG_STYLE = R.style.CustomDialogTheme;
}
