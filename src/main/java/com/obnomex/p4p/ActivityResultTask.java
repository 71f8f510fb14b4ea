/*
 * Delivers an InitResult to the activity's onResult on the UI thread, and does nothing when the
 * result is null.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.UiRunnable;

// result handler (p4p)
final class ActivityResultTask extends UiRunnable {

	final P4PActivity activity;
	final InitResult result;

	ActivityResultTask(P4PActivity instance, InitResult s) {
		this.activity = instance;
		this.result = s;
	}

	@Override
	protected final void runOnUi() {
		if (this.result != null) this.activity.onResult(this.result);
	}
}
