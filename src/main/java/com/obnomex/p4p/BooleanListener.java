/*
 * A single-method callback that is handed one boolean success flag.
 */
package com.obnomex.p4p;

/**
 * Receives the outcome of unregistering all devices of an app id (FlagCheckTask).
 */
public interface BooleanListener {

	void onAllDevicesUnregistered(boolean success);
}
