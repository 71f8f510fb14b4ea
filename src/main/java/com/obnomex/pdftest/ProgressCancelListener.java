/*
 * Finishes the given activity when the dialog it is set on is cancelled, rather than only closing
 * the dialog.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

/**
 * Cancel of the loading dialog (back key while the app loads); finishes the activity.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final PdfTestActivity activity;

	ProgressCancelListener(PdfTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.finish();
	}
}
