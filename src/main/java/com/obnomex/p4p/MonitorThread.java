package com.obnomex.p4p;

final class MonitorThread extends Thread {

	MonitorThread(GlobalAppMonitor monitor) {
		this.monitor = monitor;
	}

	final GlobalAppMonitor monitor;

	@Override
	public final void run() {

		try {
			// Waits one check interval, then invalidates the app state only if no component became
			// active in the meantime.
			Thread.sleep(GlobalAppMonitor.checkIntervalMs);
		}
		catch(Throwable e) {}

		try {

			// when no component is active, mark a pending start and invalidate the app state
			if (monitor.activeCmpCount <= 0) {

				monitor.pendingStart = true;
				App.getInstance().invalidateState();
			}
		}
		catch(Throwable e) {}
	}
}
