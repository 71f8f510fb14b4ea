/*
 * Callback for the push switch state, called from a background thread.
 */
package com.obnomex.pushlib;

/**
 * Receives the push state after a switch.
 */
public interface PushSwitchListener {

	void onPushSwitchResult(boolean enabled);
}
