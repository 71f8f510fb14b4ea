/*
 * Callback for a code lookup; it receives null when the request itself failed.
 */
package com.obnomex.p4p;

public interface CodeResultListener {

	void onCodeResult(PaymentsResult result);
}
