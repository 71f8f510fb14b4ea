/*
 * Shows a connection-error dialog on the UI thread with retry and quit buttons wired to
 * PositiveClickListener and NegativeClickListener. runOnUi either cancels and drops the current
 * dialog when pending is set, or builds and shows a new one that the back key can cancel but an
 * outside touch cannot.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;

import com.obnomex.resources.Strings;
import com.obnomex.util.gui.UiRunnable;

final class QuitDialog extends UiRunnable {
	
	final App app;
	boolean pending = false;
	AlertDialog dialog;
	
	QuitDialog(App app_) {
		
		app = app_;
	}

	public final void showDialog() {
		
		pending = true;
		activity.runOnUiThread(this);
	}
	
	@Override
	protected final void runOnUi() {

		try {
			
			if (pending) {
				
				dialog.cancel();
				dialog = null;
				
			} else {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				
				builder.setMessage(Strings.connectionError)
				.setPositiveButton(Strings.retry, new PositiveClickListener(this))
				.setNegativeButton(Strings.quit, new NegativeClickListener(this));
				
				dialog = builder.create();
				
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				dialog.show();
			}
		
		} catch (Throwable tw) {}
	}
}
