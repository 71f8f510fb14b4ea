/*
 * Retry button: runs the app's monitor in the background through the current activity, with the
 * connect timeout; any error is ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {

	final QuitDialog owner;
	
	PositiveClickListener(QuitDialog owner_) {
		
		owner = owner_;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		try {
			
			owner.app.getActivity().runInBackground(
					owner.app.monitor, AppConfig.connectTimeout);
			
		} catch (Throwable tw) {}
	}
}
