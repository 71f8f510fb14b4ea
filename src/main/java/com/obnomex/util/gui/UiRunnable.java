/*
 * A Runnable whose run passes straight to runOnUi, using the activity set by attach beforehand.
 */
package com.obnomex.util.gui;

import com.obnomex.p4p.P4PActivity;

/**
 * A task that runs on the UI thread of the activity it is attached to.
 */
public abstract class UiRunnable implements Runnable {

	/**
	 * Null until attach is called. run does not switch threads itself, so whoever runs the task
	 * must do so on the UI thread.
	 */
	protected P4PActivity activity;

	/** Sets the activity the task runs for. */
	public void attach(P4PActivity activity) {
		this.activity = activity;
	}

	/** The work, called on the UI thread. */
	protected abstract void runOnUi();

	@Override
	public void run() {
		runOnUi();
	}
}
