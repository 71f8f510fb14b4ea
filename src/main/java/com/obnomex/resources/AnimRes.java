/*
 * Re-exports four animation resource ids for the navigation container: a SLIDE_IN/SLIDE_OUT pair
 * and a REVERSE_IN/REVERSE_OUT pair.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the page transitions of the navigation container.
 */
public final class AnimRes {

	public static final int  SLIDE_IN = R.anim.slide_in;
	public static final int  SLIDE_OUT = R.anim.slide_out;
	public static final int  REVERSE_IN = R.anim.reverse_in;
	public static final int  REVERSE_OUT = R.anim.reverse_out;
}
