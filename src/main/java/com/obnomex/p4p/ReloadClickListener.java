/*
 * Any button of the dialog calls the activity's finishAndExit; the button index is never checked.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener
{
	ReloadClickListener(P4PActivity activity) {
		this.activity = activity;
	}
	
	final P4PActivity activity;
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.activity.finishAndExit();
	}
}
