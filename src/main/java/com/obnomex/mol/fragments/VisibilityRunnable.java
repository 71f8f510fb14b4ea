/*
 * Shows or hides the login dialog's progress view when run; hiding uses INVISIBLE, so the view
 * keeps its layout space.
 */
package com.obnomex.mol.fragments;

import android.view.View;

final class VisibilityRunnable implements Runnable {
	final LoginDialogFragment target;
	final boolean visible;
	
	VisibilityRunnable(LoginDialogFragment target, boolean visible) {
		this.target = target;
		this.visible = visible;
	}
	
	@Override
	public final void run() {target.progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
