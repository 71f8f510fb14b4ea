/*
 * Dialog cancel handler that finishes the activity hosting the given PageGridFragment; the grid
 * uses it for its unknown-error dialog.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	final PageGridFragment activity;

	FinishOnCancelListener(PageGridFragment fragment) {
		this.activity = fragment;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.getActivity().finish();
	}
}
