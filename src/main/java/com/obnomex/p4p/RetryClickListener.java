/*
 * Every button press calls the activity's finishAndExit, whichever button was pressed.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

	final P4PActivity activity;

	RetryClickListener(P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.activity.finishAndExit();
	}
}
