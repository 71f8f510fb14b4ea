/*
 * Callback receiving a visibility flag and whether the app is active.
 */
package com.obnomex.mol.xmlfeatures;

public interface StatusListener {
	public abstract void onStatusChanged(boolean visible, boolean isAppActive);
}
