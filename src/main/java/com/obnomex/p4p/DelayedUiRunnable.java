/*
 * Meant to run off the UI thread: sleeps for the given milliseconds, then posts the task to the
 * activity's UI thread. If the sleep is interrupted, the task is never posted.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.UiRunnable;

final class DelayedUiRunnable implements Runnable {

	DelayedUiRunnable(P4PActivity activity, int msDelayed, UiRunnable task) {

		this.activity = activity;
		this.delayMillis = msDelayed;
		this.task = task;
	}

	final P4PActivity activity;
	final int delayMillis;
	final UiRunnable task;

	@Override
	public final void run() {

		// sleep
		try {
			Thread.sleep(this.delayMillis);
			this.activity.runOnUiThread(this.task);
		}
		catch (Throwable e) {
		}
	}
}
