package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds a reference to an application dimension resource.
 */
public final class DimenIds {

	/**
	 * Resolved from the generated R class of the app package.
	 */
	public static final int  VALUE = R.dimen.text_size_small;
	public static final int  ISSUE_ACTIONS = R.array.issue_actions;
}
