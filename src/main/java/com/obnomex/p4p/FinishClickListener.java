/*
 * Finishes the activity whichever dialog button is pressed, since the button index is ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

	final P4PActivity activity;

	FinishClickListener(P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.activity.finish();
	}
}
