/*
 * Dialog cancel handler that finishes the activity hosting the given PageGridFragment; the grid
 * uses it for its app-id error dialog.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class FinishOnDismissCancelListener implements DialogInterface.OnCancelListener {
	final PageGridFragment activity;

	FinishOnDismissCancelListener(PageGridFragment fragment) {
		this.activity = fragment;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.getActivity().finish();
	}
}
