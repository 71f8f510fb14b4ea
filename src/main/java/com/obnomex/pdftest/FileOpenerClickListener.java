/*
 * Click handler for the file opener's open button. It opens the activity's file as a standalone
 * PDF view, copying both checkbox states into portrait and landscape zoom before calling open().
 */
package com.obnomex.pdftest;

import android.view.View;

import com.obnomex.pdf.PdfConstants;
import com.obnomex.pdf.PdfView;

final class FileOpenerClickListener implements View.OnClickListener {
	final FileOpenerActivity activity;
	
	FileOpenerClickListener(FileOpenerActivity activity) {
		this.activity = activity;
	}

@Override
public final void onClick(View v) {
	
		PdfView pdfView = PdfConstants.openPdf(activity, activity.file);
		pdfView.setPortraitZoom(this.activity.portraitCheckBox.isChecked());
		pdfView.setLandscapeZoom(this.activity.landscapeCheckBox.isChecked());
		pdfView.setStandalone(true);
		pdfView.setDocumentPath(activity.file.getAbsolutePath());
		pdfView.open();
	}
}
