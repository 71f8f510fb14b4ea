/*
 * A view click handler that dismisses the given P4PDialogFragment, so a view in its layout can
 * close it.
 */
package com.obnomex.p4p;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

	DismissClickListener(P4PDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	final P4PDialogFragment dialog;

	@Override
	public final void onClick(View v) {
		// dismiss the dialog on click
		this.dialog.dismiss();
	}
}
