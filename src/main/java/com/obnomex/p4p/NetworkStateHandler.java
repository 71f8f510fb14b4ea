/*
 * Copies each server probe result into the network flag; returns -1 after a success and 10000
 * after a failure.
 */
package com.obnomex.p4p;

import com.obnomex.util.RetryCallback;

final class NetworkStateHandler implements RetryCallback {

	@Override
	public final int nextDelay(boolean success) {

		DeviceSettings.networkAllowed.set(success);
		return success ? -1 : 10000;
	}

}
