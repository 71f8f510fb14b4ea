/*
 * Tests of the settings screen, each starting on the kiosk through ScreenTestBase and opening the
 * settings from the drawer. The tests cover the switches, which are stored and read back when the
 * screen is opened again, resetting read articles, and the day or night mode that rebuilds the
 * activity. They also cover choosing the main paper again, restoring purchases, the app id page
 * (mailing, registering, unregistering) and coupon length checks. Alert dialogs are read and
 * closed with answer. answerNext waits for a dialog other than the one captured before an action,
 * because server replies arrive later than the click.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.Tracker;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.ArticleManager;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.pushlib.PushManager;
import com.obnomex.stubs.server.LocalServer;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends ScreenTestBase {

	/**
	 * The cast relies on the drawer click having made the settings screen current during its
	 * idles.
	 */
	static SettingsFragment openSettings(MainActivity a) {
		clickDrawerButton(a, R.id.menuSettingsBtn);
		return (SettingsFragment) a.getCurrentFragment();
	}

	/** The message of the dialog shown last; it is closed with its positive button. */
	static String answer() {
		// The latest dialog must still be showing. Its message is read before the positive button
		// closes it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String message = String.valueOf(Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		return message;
	}

	/** Waits for the next message after the dialog given (a progress dialog is none), then answers it. */
	static String answerNext(AlertDialog before, long timeoutMs) {
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// A different dialog object means a new one. ProgressDialog extends AlertDialog, so a
			// busy indicator must be skipped explicitly or it would be answered in place of the
			// reply.
			return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
		}, timeoutMs);
		return answer();
	}

	static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		idle(200);
	}

	@Test
	public void switchesAreStoredAndReadBackAndReadArticlesReset() {
		// a device with Google's push service
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
		MainActivity a = startWithMainPaper();
		SettingsFragment settings = openSettings(a);
		assertTrue(settings.autoDownloadPdfsSwitch.isChecked());
		assertTrue(settings.pushSwitch.isEnabled() && settings.pushSwitch.isChecked());
		assertTrue(settings.markReadSwitch.isChecked());
		assertTrue(settings.uiModeSwitch.isChecked());
		assertEquals(Tracker.isGa2Enabled(), settings.ga2Switch.isChecked());
		// The tracking default is read, not assumed, so the test holds for either default.
		boolean tracking = Tracker.isGa2Enabled();

		// the app hides the mark-read rows, and the tracking row without a paywall; their rows still work
		assertEquals(View.GONE, a.findViewById(R.id.settingsMarkReadContentBtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.settingsGa2Btn).getVisibility());
		click(a, R.id.settingsAutoDownloadPdfsBtn);
		click(a, R.id.settingsPushBtn);
		click(a, R.id.settingsMarkReadContentBtn);
		click(a, R.id.settingsGa2Btn);
		assertFalse(MOLApp.isAutoDownloadPdfs());
		assertFalse(PushManager.getInstance().isPushEnabled(null));
		assertFalse(MOLApp.isMarkReadContent());
		assertEquals(!tracking, Tracker.isGa2Enabled());

		// the settings opened again show what is stored
		clickDrawerButton(a, R.id.menuKioskBtn);
		settings = openSettings(a);
		assertFalse(settings.autoDownloadPdfsSwitch.isChecked());
		assertFalse(settings.pushSwitch.isChecked());
		assertFalse(settings.markReadSwitch.isChecked());
		assertEquals(!tracking, settings.ga2Switch.isChecked());

		// reset read articles, after the question
		ArticleManager.getInstance().markRead(new Article(777001, 5001, 0));
		assertTrue(ArticleManager.getInstance().isReadId(777001));
		click(a, R.id.settingsResetMarkedReadContentBtn);
		assertEquals(a.getString(R.string.sett_unmark_all_read_articles_confirm_question), answer());
		assertFalse(ArticleManager.getInstance().isReadId(777001));

		// day / night: stored, and the screen is made anew
		click(a, R.id.settingsUiModeBtn);
		assertFalse(MOLApp.isDayMode());
		MainActivity again = started.get();
		assertNotEquals(a, again);
		settings = (SettingsFragment) again.getCurrentFragment();
		assertFalse(settings.uiModeSwitch.isChecked());
	}

	@Test
	public void mainPaperChosenAgainAndPurchasesRestored() {
		MainActivity a = startWithMainPaper();
		int first = MOLApp.getMainLocalIssueGroup();
		openSettings(a);
		click(a, R.id.settingsChooseMainIssueBtn);
		assertTrue(a.getCurrentFragment() instanceof ChooseMainIssueFragment);
		ListView list = (ListView) a.findViewById(R.id.chooseMainIssueList);
		// Row 1 differs from row 0, which was picked at start, so the stored main group must
		// change.
		clickItem(list, 1);
		click(a, R.id.chooseMainIssueNextBtn);
		assertTrue(a.getCurrentFragment() instanceof SettingsFragment);
		assertNotEquals(first, MOLApp.getMainLocalIssueGroup());
		assertEquals(MOLApp.getMainLocalIssueGroup(), MOLApp.getInstance().getMainIssue().getId());

		// restore: the server knows this device's app id, so its purchases are restored
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(a, R.id.settingsRestoreBtn);
		assertEquals(a.getString(R.string.settAboRestoredOK), answerNext(before, 30000));
	}

	@Test
	public void appIdPageMailsRegistersAndUnregisters() {
		MainActivity a = startWithMainPaper();
		SettingsFragment settings = openSettings(a);
		click(a, R.id.settingsAppIdBtn);
		// Child 1 of the flipper is the app id page. Child 0 is the settings list, as the
		// home-button check at the end shows.
		assertEquals(1, settings.viewFlipper.getDisplayedChild());
		String own = DeviceSettings.getInstance().getAccountId();
		assertEquals(own, ((TextView) a.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());

		// mail it: the mail app gets subject and text with the app id
		click(a, R.id.settAppIdSendByMailButton);
		Intent mail = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(own));

		// register to another app id: too short is refused here; the account's purchases come along
		String udid = DeviceSettings.getInstance().getDeviceId();
		EditText edit = (EditText) a.findViewById(R.id.settAppIdEdit);
		// Nine characters are refused without a server change, as appIdOf still shows the own id.
		// The ten-character id below is accepted.
		edit.setText("PA1002003");
		click(a, R.id.settAppIdRegisterButton);
		assertEquals(a.getString(R.string.settAppIdEnterIdTooShort), answer());
		assertEquals(own, LocalServer.get().appIdOf(udid));
		edit.setText("PA10020030");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(a, R.id.settAppIdRegisterButton);
		assertEquals(a.getString(R.string.settAppIdDeviceRegisterSuccess), answerNext(before, 30000));
		assertEquals("PA10020030", DeviceSettings.getInstance().getAccountId());
		assertEquals("PA10020030", ((TextView) a.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());
		assertEquals("PA10020030", LocalServer.get().appIdOf(udid));
		a.onBackPressed();
		click(a, R.id.settingsActiveAbosBtn);
		ListView purchases = (ListView) a.findViewById(R.id.settActiveAbosList);
		// The account registered to holds one purchase, whose row text starts with "Tageszeitung".
		assertEquals(1, purchases.getAdapter().getCount());
		assertTrue(((TextView) itemView(purchases, 0)).getText().toString().startsWith("Tageszeitung"));
		a.onBackPressed();
		click(a, R.id.settingsAppIdBtn);

		// unregister this device, after the question: it gets an app id of its own again
		click(a, R.id.settAppIdUnregisterButton);
		// Taken after the click, so the question itself is the dialog that answerNext must look
		// past.
		before = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.settAppIdSureUnregisterDevice), answer());
		assertEquals(a.getString(R.string.settAppIdUnregisterDeviceSuccess), answerNext(before, 30000));
		// The server now maps this device's udid to an app id other than the one registered to.
		assertNotEquals("PA10020030", LocalServer.get().appIdOf(udid));

		// unregister all devices of the app id, after the question
		String now = DeviceSettings.getInstance().getAccountId();
		assertEquals(now, LocalServer.get().appIdOf(udid));
		click(a, R.id.settAppIdUnregisterAllButton);
		before = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.settAppIdSureUnregisterAllDevices), answer());
		assertEquals(a.getString(R.string.settAppIdUnregisterAllDevicesSuccess), answerNext(before, 30000));
		assertNotEquals(now, LocalServer.get().appIdOf(udid));

		// the home button goes back one step: to the settings, then to the kiosk
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle(300);
		assertEquals(0, settings.viewFlipper.getDisplayedChild());
		assertTrue(a.getCurrentFragment() instanceof SettingsFragment);
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle(300);
		assertTrue(a.getCurrentFragment() instanceof KioskFragment);
		assertFalse(a.isFinishing());
	}

	@Test
	public void couponOfFewerThanEightCharactersIsRefusedBeforeAnyRequest() {
		MainActivity a = startWithMainPaper();
		openSettings(a);
		click(a, R.id.settingsCouponBtn);
		EditText code = (EditText) a.findViewById(R.id.settCouponRedeemAboCodeEdit);
		int requests = couponRequests();
		// Seven characters are refused with no request sent. "WOCHE-KOMBI" has eleven and leads to
		// exactly one request.
		code.setText("WOCHE-K");
		click(a, R.id.settCouponSendButton);
		assertEquals(a.getString(R.string.settCouponCodeToShort), answer());
		assertEquals(requests, couponRequests());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		code.setText("WOCHE-KOMBI");
		click(a, R.id.settCouponSendButton);
		assertEquals(a.getString(R.string.settCouponCodeSuccess), answerNext(before, 30000));
		assertEquals(requests + 1, couponRequests());
	}

	/**
	 * Counts every coupon request the stub server recorded, from this test and earlier ones.
	 */
	static int couponRequests() {
		return LocalServer.get().requests("/p4p/coupon").size();
	}
}
