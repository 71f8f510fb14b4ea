/*
 * Two plain int constants naming the page-change modes; there is no enum.
 */
package com.obnomex.uilib.clouddialog;

/**
 * How pages change in a {@link NavigationViewContainer}: forward or reversed animations.
 */
public final class AnimationMode {
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_REVERSE = 1;
}
