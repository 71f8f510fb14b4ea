/*
 * Re-scrolls the kiosk cover flow to its selected cover; posted when the buy button starts a
 * download.
 */
package com.obnomex.mol.fragments;

final class CoverSelectRunnable implements Runnable {
	final KioskFragment fragment;

	CoverSelectRunnable(KioskFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {fragment.adapter.scrollTo(fragment.adapter.getSelectedIndex()); // reset on current
		}
}
