/*
 * Exercises the login dialog opened from the drawer, against LocalServer. A refused sign-in and an
 * empty password each show the app's message and leave no first item. The typed credentials and
 * the device id reach the login endpoint. The forgot-password link opens the in-app browser on the
 * server's lost-password page. signIn confirms each alert, so every call leaves the login dialog
 * ready for the next one.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MOLInappBrowserActivity;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.stubs.server.LocalServer;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class LoginDialogTest extends ScreenTestBase {

	/** Signs in with the fields; returns the message the app shows for the server's answer. */
	static String signIn(LoginDialogFragment login, String user, String password) {
		// The latest alert is read first, so the wait ends only on a dialog shown after this click
		// and never on an older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		login.loginField.setText(user);
		login.passwordField.setText(password);
		login.loginButton.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 30000);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into the text null rather than throwing.
		String message = String.valueOf(Shadows.shadowOf(shown).getMessage());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return message;
	}

	@Test
	public void signInIsRefusedWithTheServersMessageAndForgotPasswordOpensTheBrowser() {
		MainActivity a = startWithMainPaper();
		clickDrawerButton(a, R.id.menuLoginBtn);
		LoginDialogFragment login = (LoginDialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(login.getDialog().isShowing());

		assertEquals("Die Anmeldung mit dem Zeitungsabo ist nicht möglich: Abonummer oder Passwort wurden nicht erkannt.",
				signIn(login, "4711", "geheim"));
		List<Map<String, String>> sent = LocalServer.get().requests("/authtoken/login");
		// Exactly one request reached the login endpoint, carrying the fields as typed and the
		// device id as uuid.
		assertEquals(1, sent.size());
		assertEquals("4711", sent.get(0).get("username"));
		assertEquals("geheim", sent.get(0).get("password"));
		assertEquals(DeviceSettings.getInstance().getDeviceId(), sent.get(0).get("uuid"));
		assertNull(MOLApp.getFirstItem());
		// After the refusal there is no first item, and the dialog stays open for another try.
		assertTrue(login.getDialog().isShowing());

		// an empty password: the stand-in asks for both
		assertEquals("Bitte geben Sie Abonummer und Passwort ein.", signIn(login, "4711", ""));
		assertNull(MOLApp.getFirstItem());

		// forgot password: the sign-in server's page in the in-app browser
		login.forgotPasswordText.performClick();
		Intent browser = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(MOLInappBrowserActivity.class.getName(), browser.getComponent().getClassName());
		// The URL is built from LocalServer's base URL and the device id, and the intent carries
		// it as EXTRA_URL.
		assertEquals(LocalServer.baseUrl() + "/gui/lostpassword?context=webview&uuid=" + DeviceSettings.getInstance().getDeviceId(),
				browser.getStringExtra("EXTRA_URL"));

		// the in-app browser loads the page and closes with its button
		ActivityController<MOLInappBrowserActivity> page = Robolectric.buildActivity(MOLInappBrowserActivity.class, browser).setup();
		WebView web = (WebView) page.get().findViewById(R.id.webView);
		assertEquals(browser.getStringExtra("EXTRA_URL"), Shadows.shadowOf(web).getLastLoadedUrl());
		find(page.get().getWindow().getDecorView(), Button.class).performClick();
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();
	}
}
