/*
 * A pair of callbacks marking when a load starts and ends.
 */
package com.obnomex.util.gui;

public interface LoadCallback {
	
	void onLoadStart();
	
	void onLoadEnd();
}
