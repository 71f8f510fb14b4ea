/*
 * RadarFragment.onRefresh posts this to run reloadThemes on the UI thread.
 */
package com.obnomex.mol.fragments;

final class ReloadThemesRunnable implements Runnable {
	
	final RadarFragment fragment;

	ReloadThemesRunnable(RadarFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public final void run() { this.fragment.reloadThemes(); }
}
