/*
 * Cancelling the dialog calls the activity's finishAndExit, the same call ReloadClickListener
 * makes on a button press.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ReloadCancelListener implements DialogInterface.OnCancelListener
{
	ReloadCancelListener(P4PActivity activity) {
		this.activity = activity;
	}
	
	final P4PActivity activity;
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// cancelling
		this.activity.finishAndExit();
	}
}
