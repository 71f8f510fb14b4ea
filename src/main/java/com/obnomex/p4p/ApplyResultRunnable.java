/*
 * When posted to the UI thread by SyncTask, applies the app id from a synced AppInfo through
 * App.setAppId.
 */
package com.obnomex.p4p;

final class ApplyResultRunnable implements Runnable {

	final SyncTask task;
	final AppInfo result;

	ApplyResultRunnable(SyncTask task, AppInfo result) {
		this.task = task;
		this.result = result;
	}

	@Override
	public final void run() {
		App.getInstance().setAppId(result.appId);
	}
}
