/*
 * Runnable that makes the app's current activity show its new in-app messages.
 */
package com.obnomex.p4p;

final class ShowInappMessagesTask implements Runnable {
	
	final App app;
	ShowInappMessagesTask(App anApp) {
		this.app = anApp;
	}

	@Override
	public final void run() {
		this.app.getActivity().layoutShowNewInappMessages(null);
	}
}
