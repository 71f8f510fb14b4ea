/*
 * Writes checkbox changes from the long-press dialog into the fragment: index 0 sets
 * portraitSelected and index 1 sets landscapeSelected, and OpenSelectedListener then passes both
 * on.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ZoomOptionListener implements DialogInterface.OnMultiChoiceClickListener {
	private final PageGridFragment fragment;

	ZoomOptionListener(PageGridFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		switch (which) {
		case 0:
			this.fragment.portraitSelected = isChecked;
			break;

		case 1:
			this.fragment.landscapeSelected = isChecked;
			break;
		}
	}
}
