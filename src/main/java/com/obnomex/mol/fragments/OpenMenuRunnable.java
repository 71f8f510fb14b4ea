/*
 * NavigationDrawerToggle posts this to the UI thread when the drawer opens; it asks the drawer
 * fragment to refresh its menu state.
 */
package com.obnomex.mol.fragments;

final class OpenMenuRunnable implements Runnable {
	
	final NavigationDrawerToggle toggle;

	OpenMenuRunnable(NavigationDrawerToggle toggle) {
		
		this.toggle = toggle;
	}

	@Override
	public final void run() {
		this.toggle.fragment.refreshMenuState();
	}
}
