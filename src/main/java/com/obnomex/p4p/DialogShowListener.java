/*
 * Makes an alert dialog close itself: once the dialog is shown, it starts a DialogDismissThread,
 * which sleeps delayMillis and then dismisses this dialog on the activity's UI thread.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DialogShowListener implements DialogInterface.OnShowListener
{
	final P4PActivity activity;
	final int delayMillis;
	final AlertDialog dialog;

	DialogShowListener(P4PActivity activity, int millis, AlertDialog dialog) {

		this.activity = activity;
		this.delayMillis = millis;
		this.dialog = dialog;
	}

	@Override
	public final void onShow(DialogInterface dg) {
		(new DialogDismissThread(this)).start();
	}
}
