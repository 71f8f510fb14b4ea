package com.obnomex.resources;

/**
 * Holds default layout values.
 */
public final class Dimens {

	/**
	 * No dialog layout: the message dialogs stay off until the app sets one.
	 */
	public static final int  DEFAULT = 0;
}
