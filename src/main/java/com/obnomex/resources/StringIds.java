/*
 * Exposes string resource ids under constant names for other code; each value is the generated R
 * id, not the text, and STARTUP_NOTICE_BUTTON reuses the plain ok string.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds references to application string resources.
 */
public final class StringIds {

	public static final int  FIRST = R.string.n_pointer_regio;
	public static final int  SECOND = R.string.n_section_sport;
	public static final int  ISSUE_UPDATE_TITLE = R.string.issue_update_title;
	public static final int  LOADING_MESSAGE = R.string.loading;
	public static final int  STARTUP_NOTICE_MESSAGE = R.string.startup_notice_message;
	public static final int  STARTUP_NOTICE_BUTTON = R.string.ok;
}
