/*
 * Receives the yes or no outcome of a status check.
 */
package com.obnomex.p4p;

public interface StatusListener {

	void onStatus(boolean status);
}
