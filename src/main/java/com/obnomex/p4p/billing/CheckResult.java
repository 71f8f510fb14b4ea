/*
 * Outcome of a license status fetch; LicenseCheck.check retries on FAILED_TO_CHECK.
 */
package com.obnomex.p4p.billing;

public enum CheckResult {
	VALID,
	INVALID,
	FAILED_TO_CHECK,
}
