/*
 * Re-scrolls the fragment's current adapter to its selected cover; posted once a cover click
 * starts a download.
 */
package com.obnomex.mol.fragments;

final class CoverScrollRunnable implements Runnable {
	final KioskCoverAdapter adapter;

	CoverScrollRunnable(KioskCoverAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
	@Override
	public final void run() {adapter.fragment.adapter.scrollTo(adapter.fragment.adapter.getSelectedIndex());
	}
}
