/*
 * Keeps the download queue task that created it and, when its DelayedTask base runs it, restarts
 * App's background initialisation with true.
 */
package com.obnomex.p4p;

import com.obnomex.util.DelayedTask;

/**
 * re-runs the app initialisation after a delay
 */
final class ForegroundRefreshTask extends DelayedTask {
	
	final DownloadQueueTask owner;
	ForegroundRefreshTask(DownloadQueueTask aDownloadQueueTask, int delay, boolean waitBeforeExec) {
		super(30000, true);
		this.owner = aDownloadQueueTask;
	}

	@Override
	public final void execute() {
		App.getInstance().startBackgroundInit(true);
	}
}
