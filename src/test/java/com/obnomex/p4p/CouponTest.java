/*
 * Tests coupon redemption through the settings' coupon page. redeem clears alerts, types the code,
 * sends it and returns the alert's message for comparison with string resources. The first test
 * covers refused codes and a single-issue coupon that counts once. The second covers publication
 * coupons counted from today, a combined coupon that gives a group licence, and the network error
 * while the server is stopped.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.billing.Issue;
import com.newscope.epaper.waz.R;

import org.junit.Test;

/** Coupon redemption on the settings screen (SessionLoadTask); the codes are the server's (app.json). */
public class CouponTest extends CoreTestBase {

	private static MainActivity couponPage() {
		MainActivity main = startMain();
		main.showSettings();
		idle(500);
		click(main, R.id.settingsCouponBtn);
		return main;
	}

	private static String redeem(MainActivity main, String code) {
		clearAlerts();
		((EditText) main.findViewById(R.id.settCouponRedeemAboCodeEdit)).setText(code);
		click(main, R.id.settCouponSendButton);
		return awaitAlert();
	}

	@Test
	public void couponUnlocksItsIssueAndShortOrUnknownCodesAreRefused() {
		MainActivity main = couponPage();
		assertFalse(unlocked(issue(5004)));

		// The code 5004 gets the too-short message and the longer unknown code the failure
		// message; neither unlocks the issue.
		assertEquals(text(R.string.settCouponCodeToShort), redeem(main, "5004"));
		assertEquals(text(R.string.settCouponCodeFailed), redeem(main, "UNBEKANNT-1"));
		assertFalse(unlocked(issue(5004)));

		assertEquals(text(R.string.settCouponCodeSuccess), redeem(main, "AUSGABE-5004"));
		assertTrue(unlocked(issue(5004)));
		// only the issue the coupon names, not the others of its publication
		assertFalse(unlocked(issue(5001)));
		// a coupon counts once
		assertEquals(text(R.string.settCouponCodeFailed), redeem(main, "AUSGABE-5004"));
	}

	@Test
	public void couponsForPublicationsGrantTheirDaysFromToday() {
		MainActivity main = couponPage();
		Issue today = issue(5001);
		Issue older = issue(5004);
		// one publication
		assertEquals(text(R.string.settCouponCodeSuccess), redeem(main, "LESEN-TZ-14"));
		// Issue 5001 is today's and 5004 an older one, so a licence counted from today covers only
		// the first.
		assertTrue(unlocked(today));
		assertFalse(unlocked(older));
		// several publications
		Issue other = issue(5201);
		// The group licence is checked by the issue's catalog and release date, before and after
		// the combined coupon.
		assertFalse(App.getInstance().getStorage().hasGroupLicense(other.getCatalog(), other.getReleaseDate()));
		assertEquals(text(R.string.settCouponCodeSuccess), redeem(main, "WOCHE-KOMBI"));
		assertTrue(App.getInstance().getStorage().hasGroupLicense(other.getCatalog(), other.getReleaseDate()));

		Runnable restart = stopServer();
		try {
			// The server is restarted in finally, so even a failed assertion leaves a running
			// server for the next test's freshServer.
			assertEquals(text(R.string.networkErrorTryAgain), redeem(main, "LESEN-AB-07"));
		} finally {
			restart.run();
		}
	}
}
