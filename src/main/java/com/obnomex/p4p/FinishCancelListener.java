/*
 * Finishes the activity when its dialog is cancelled, for example with the back key.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {

	final P4PActivity activity;

	FinishCancelListener(P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.finish();
	}
}
