/*
 * Scrolls the kiosk cover flow back to its selected cover; posted after onDone restarts an issue
 * download.
 */
package com.obnomex.mol.fragments;

final class CoverRefreshRunnable implements Runnable {
	final KioskFragment fragment;

	CoverRefreshRunnable(KioskFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.adapter.scrollTo(fragment.adapter.getSelectedIndex());   // reset on current
	}
}
