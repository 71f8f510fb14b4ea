/*
 * Re-syncs the drawer fragment's toggle indicator with the drawer's current open or closed state.
 */
package com.obnomex.mol.fragments;

final class RefreshDrawerRunnable implements Runnable {
	
	final NavigationDrawerFragment fragment;

	RefreshDrawerRunnable(NavigationDrawerFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		this.fragment.drawerToggle.syncState();
	}
}
