/*
 * Positive-button handler for the long-press dialog. It opens the fragment's selectedItem at page
 * 0 with the zoom flags the dialog's checkboxes left in the fragment.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class OpenSelectedListener implements DialogInterface.OnClickListener {
	private final PageGridFragment fragment;

	OpenSelectedListener(PageGridFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		((PdfTestActivity) this.fragment.getActivity()).openPdf(this.fragment.selectedItem, 0, false, fragment.portraitSelected, fragment.landscapeSelected);
	}
}
