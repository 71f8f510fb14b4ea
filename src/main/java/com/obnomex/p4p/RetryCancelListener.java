/*
 * Cancelling the dialog calls the activity's finishAndExit, the same call RetryClickListener
 * makes.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class RetryCancelListener implements DialogInterface.OnCancelListener {

	final P4PActivity activity;

	RetryCancelListener(P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.finishAndExit();
	}
}
