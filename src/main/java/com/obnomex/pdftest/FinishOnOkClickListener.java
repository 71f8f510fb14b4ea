/*
 * Dialog button handler that finishes the activity hosting the given PageGridFragment, for any
 * button; used for the app-id error dialog.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class FinishOnOkClickListener implements DialogInterface.OnClickListener {
	final PageGridFragment activity;

	FinishOnOkClickListener(PageGridFragment fragment) {
		this.activity = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.getActivity().finish();
	}
}
