/*
 * Dialog button handler that finishes the activity hosting the given PageGridFragment, whichever
 * button was pressed.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	final PageGridFragment activity;

	FinishOnClickListener(PageGridFragment fragment) {
		this.activity = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.getActivity().finish();
	}
}
