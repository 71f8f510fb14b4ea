/*
 * Handles the update dialog's button. A non-empty URL is opened through ACTION_VIEW and the
 * activity finishes without animation. A null or empty URL ends the loading dialog and shows the
 * force-update report instead.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UrlOpenClickListener implements DialogInterface.OnClickListener {
	final PdfTestActivity activity;
	final String url;

	UrlOpenClickListener(PdfTestActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (this.url != null && this.url.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the viewer start in its own task, since the activity finishes right
			// after.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(this.url));
			this.activity.startActivity(intent);
			this.activity.finishWithoutAnimation();
		}
		else if (this.url == null || this.url.length() == 0) {
			this.activity.onLoadEnd();
			this.activity.showForceUpdateReport();
		}
	}
}
