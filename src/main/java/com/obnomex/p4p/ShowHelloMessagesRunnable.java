/*
 * Asks the app's current activity to show new hello messages, passing null; a current activity
 * must exist when this runs.
 */
package com.obnomex.p4p;

final class ShowHelloMessagesRunnable implements Runnable {

	final App app;

	ShowHelloMessagesRunnable(App app) {
		this.app = app;
	}

	@Override
	public final void run() {
		this.app.getActivity().layoutShowNewHelloMessages(null);
	}
}
