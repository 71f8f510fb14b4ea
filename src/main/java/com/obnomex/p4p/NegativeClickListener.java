/*
 * Quit button: exits the process only while an init task exists, and only after taking that task's
 * monitor, so the exit waits for any thread holding that lock.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {

	final QuitDialog owner;
	
	NegativeClickListener(QuitDialog owner_) {
	
		owner = owner_;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		try {
			
			BaseAsyncTask task = owner.app.initTask;
			if (task != null) {
		
				synchronized (task) {

					System.exit(0);
				}
			}

		} catch (Throwable tw) {}
	}
}
