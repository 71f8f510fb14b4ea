package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds default layout values.
 */
public final class Dimens {

	/**
	 * The plain message dialog layout (InappMessageDialog's special case), used until the app sets
	 * another one (MOLApp sets the full-screen ones).
	 */
	public static final int  DEFAULT = R.layout.inapp_message_simple;
}
