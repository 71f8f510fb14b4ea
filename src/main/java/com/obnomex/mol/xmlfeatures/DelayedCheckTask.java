/*
 * A timer task that calls the manager's pending-item check, run on the Timer's own thread.
 */
package com.obnomex.mol.xmlfeatures;

import java.util.TimerTask;

final class DelayedCheckTask extends TimerTask {
	final BookmarkManager manager;

	DelayedCheckTask(BookmarkManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.checkPendingItems();
	}
}
