/*
 * Runs the sign-in check end to end against the local server. Each check runs through a
 * RequestTask, and the test turns the main looper until the callback has delivered its result. A
 * wrong login, an empty login and a lone old token must all come back INVALID. None of them may
 * leave due checks, downloaded issues or access to the current document.
 */
package com.obnomex.mol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.CoreTestBase;
import com.obnomex.p4p.RequestTask;
import com.obnomex.p4p.billing.CheckResult;
import com.obnomex.p4p.billing.LicenseCheck;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The subscription sign-in (ExtAbo, a LicenseCheck) against the sign-in server, which refuses. */
public class ExtAboTest extends CoreTestBase {

	/** Runs the check as the login dialog does and returns its result. */
	private static CheckResult check(LicenseCheck abo) {
		List<CheckResult> results = new ArrayList<CheckResult>();
		// (Void) null passes a varargs array holding one null rather than a null array; the
		// callback fills the list that waitFor polls.
		new RequestTask(abo, (result, check) -> results.add(result)).execute((Void) null);
		waitFor(() -> !results.isEmpty(), 30000);
		return results.get(0);
	}

	@Test
	public void signInIsRefusedAndUnlocksNothing() {
		// startMain makes MOLApp's state available, which the last assertion of this block reads.
		startMain();
		ExtAbo login = (ExtAbo) MOLApp.create("1234567", "geheim");
		assertEquals(CheckResult.INVALID, check(login));
		assertNotNull(login.getMessage());
		// Refused, but not flagged as access denied.
		assertFalse(login.isAccessDenied());
		assertTrue(LicenseCheck.getDueChecks().isEmpty());
		assertFalse(MOLApp.hasDownloadedIssues());
		assertFalse(login.accepts(MOLApp.getInstance().getState().getDocument()));

		ExtAbo empty = (ExtAbo) MOLApp.create("", "");
		assertEquals(CheckResult.INVALID, check(empty));
		// An empty login gets a different message from a wrong one.
		assertFalse(empty.getMessage().equals(login.getMessage()));
	}

	@Test
	public void expiredTokenIsRefusedWhenItsRenewalFails() {
		startMain();
		ExtAbo abo = new ExtAbo();
		// Only a token is set, with no login name or password.
		abo.authToken = "abgelaufen";
		assertEquals(CheckResult.INVALID, check(abo));
		assertTrue(LicenseCheck.getDueChecks().isEmpty());
	}
}
