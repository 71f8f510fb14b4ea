/*
 * Receives a license check result together with the request that produced it.
 */
package com.obnomex.p4p;

public interface ResultListener {
	void onResult(com.obnomex.p4p.billing.CheckResult result, com.obnomex.p4p.billing.LicenseCheck request);
}
