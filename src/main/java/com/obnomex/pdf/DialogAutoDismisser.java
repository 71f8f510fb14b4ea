/*
 * Closes an alert dialog a fixed time after it appears. On show it starts a background thread that
 * sleeps delayMillis and then posts the dismissal to the activity's UI thread.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DialogAutoDismisser implements DialogInterface.OnShowListener
{
	final PdfReaderBaseActivity activity;
	final int delayMillis;
	final AlertDialog dialog;
	
	
	DialogAutoDismisser(PdfReaderBaseActivity activity, int delayMillis, AlertDialog dialog)
	{
		this.activity = activity;
		this.delayMillis = delayMillis;
		this.dialog = dialog;
	}

	
	@Override
	public final void onShow(DialogInterface dialog)
	{
		// Each show starts its own thread and delay. The dialog stored at construction is the one
		// dismissed, not the one passed in.
		DialogDismissThread aThread = new DialogDismissThread(this);
		aThread.start();
	}
}
