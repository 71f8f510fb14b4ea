/*
 * Robolectric tests that drive the settings screen of MainActivity to restore purchases, register
 * the device to another app id, unregister it, and settle a mismatch found at start. Each test
 * clicks a view, waits for the alert the app answers with and compares its message to a string
 * resource. It then checks the local server's record, DeviceSettings and whether issue 5004 is
 * unlocked. Server outages come from stopServer, and the returned runnable is run in finally so
 * that later steps find the server up.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.billing.Issue;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Restore purchases and the app id of the settings screen. */
public class AccountTest extends CoreTestBase {

	/** The print subscriber's app id of the server data (app.json), with a monthly subscription. */
	private static final String SUBSCRIBER = "PA10020030";

	/**
	 * Idles 500 ms after opening the settings so the screen's views exist before the first click.
	 */
	private static MainActivity settings() {
		MainActivity main = startMain();
		main.showSettings();
		idle(500);
		return main;
	}

	private static String register(MainActivity main, String appId) {
		// Alerts are cleared first so that awaitAlert returns the answer to this registration, not
		// an earlier alert.
		clearAlerts();
		((EditText) main.findViewById(R.id.settAppIdEdit)).setText(appId);
		click(main, R.id.settAppIdRegisterButton);
		return awaitAlert();
	}

	/** Clicks the button, confirms the question and returns the answer shown. */
	private static String confirmed(MainActivity main, int button) {
		clearAlerts();
		click(main, button);
		// The question dialog is taken before the second clear. After the clear, awaitAlert waits
		// only for the answer that follows the positive button.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		clearAlerts();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return awaitAlert();
	}

	@Test
	public void restoreBringsBackWhatTheServerKeeps() {
		MainActivity main = settings();
		Issue issue = issue(5004);
		// redeemed for this device's app id, the app has not synced it yet
		assertTrue(P4pRequests.fetchPdfDocuments("AUSGABE-5004").success);
		assertFalse(unlocked(issue));

		clearAlerts();
		click(main, R.id.settingsRestoreBtn);
		assertEquals(text(R.string.settAboRestoredOK), awaitAlert());
		assertTrue(unlocked(issue));

		Runnable restart = stopServer();
		try {
			clearAlerts();
			click(main, R.id.settingsRestoreBtn);
			// With the server stopped, the same restore click must end in the failure message.
			assertEquals(text(R.string.settAboRestoreFailed), awaitAlert());
		} finally {
			restart.run();
		}
	}

	@Test
	public void registerToAnExistingAppIdAndUnregister() {
		MainActivity main = settings();
		String own = DeviceSettings.getInstance().getAccountId();
		Issue issue = issue(5004);
		assertFalse(unlocked(issue));
		click(main, R.id.settingsAppIdBtn);

		// Five characters give the too-short message. An unknown id gives the failure message and
		// leaves the server's app id for the device unchanged.
		assertEquals(text(R.string.settAppIdEnterIdTooShort), register(main, "PA100"));
		assertEquals(text(R.string.settAppIdDeviceRegisterFailed), register(main, "UNBEKANNT-42"));
		assertEquals(own, serverAppId());
		Runnable restart = stopServer();
		try {
			assertEquals(text(R.string.errorConnectionFailed), register(main, SUBSCRIBER));
		} finally {
			restart.run();
		}
		// A registration that failed for lack of a connection keeps the device's own account id.
		assertEquals(own, DeviceSettings.getInstance().getAccountId());

		assertEquals(text(R.string.settAppIdDeviceRegisterSuccess), register(main, SUBSCRIBER));
		assertEquals(SUBSCRIBER, serverAppId());
		assertEquals(SUBSCRIBER, DeviceSettings.getInstance().getAccountId());
		assertEquals(SUBSCRIBER, ((TextView) main.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());
		assertTrue(unlocked(issue));

		assertEquals(text(R.string.settAppIdUnregisterDeviceSuccess), confirmed(main, R.id.settAppIdUnregisterButton));
		// Unregistering gives the device a new app id, which the server and the settings view both
		// show, and the subscription's licence no longer unlocks the issue.
		String fresh = DeviceSettings.getInstance().getAccountId();
		assertNotEquals(SUBSCRIBER, fresh);
		assertEquals(fresh, serverAppId());
		assertEquals(fresh, ((TextView) main.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());
		assertFalse(unlocked(issue));
	}

	@Test
	public void startFindingThisDeviceUnderAnotherAppIdSettlesOnTheServersOne() {
		startMain();
		String former = serverAppId();
		// the app's data lost its app id (reinstalled), the server still knows the device
		DeviceSettings.getInstance().remove(11);
		DeviceSettings.getInstance().save();
		App.getInstance().invalidateState();
		Recorder done = new Recorder("evAppInitDone");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for a recorded init result, state status 1, and agreement between the server's app
		// id and the settings' app id. The last recorded result must then be the status 1 one.
		waitFor(() -> !done.data.isEmpty() && App.getInstance().getState().getStatus() == 1
				&& serverAppId().equals(DeviceSettings.getInstance().getAccountId()), 30000);
		assertEquals(1, ((InitResult) done.data.get(done.data.size() - 1)).getStatus());
		// status 3 took it through StatusLoadTask, which resets the app id the server named
		assertNotEquals(former, serverAppId());
	}

	@Test
	public void unregisterAllDevicesOfTheAppId() {
		MainActivity main = settings();
		click(main, R.id.settingsAppIdBtn);
		assertEquals(text(R.string.settAppIdDeviceRegisterSuccess), register(main, SUBSCRIBER));

		// After all devices are unregistered, the server holds a different app id for this device
		// than the subscriber's.
		assertEquals(text(R.string.settAppIdUnregisterAllDevicesSuccess), confirmed(main, R.id.settAppIdUnregisterAllButton));
		assertNotEquals(SUBSCRIBER, serverAppId());
	}
}
