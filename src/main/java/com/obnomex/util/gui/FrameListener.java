/*
 * Callback told, with the animator and its view, when a frame animation ends.
 */
package com.obnomex.util.gui;

import android.widget.ImageView;

public interface FrameListener {

	void onAnimationEnd(FrameAnimator animator, ImageView view);
}
