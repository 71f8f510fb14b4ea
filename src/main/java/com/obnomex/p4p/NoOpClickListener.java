/*
 * Does nothing on click, so its button only closes the error dialog that HistoryWebViewClient
 * shows.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final HistoryWebViewClient owner;
	NoOpClickListener(HistoryWebViewClient owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
