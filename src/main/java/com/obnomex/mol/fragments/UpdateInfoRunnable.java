/*
 * Runs the kiosk info refresh from the view queue and swallows any exception it throws.
 */
package com.obnomex.mol.fragments;

final class UpdateInfoRunnable implements Runnable {
	final KioskFragment fragment;

	UpdateInfoRunnable(KioskFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	@Override 
	public final void run() { 
		try
        { fragment.updateInfo();
        }
        catch(Throwable t){}
	}
}
