/*
 * Posted to the UI thread after a URL is recorded; calls hasHistory on the browser's web client
 * when one is set.
 */
package com.obnomex.p4p;

final class BrowserActionRunnable implements Runnable {

	final InappBrowserActivity activity;

	BrowserActionRunnable(InappBrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if(activity.webClient != null)
			activity.webClient.hasHistory();
	}
}
