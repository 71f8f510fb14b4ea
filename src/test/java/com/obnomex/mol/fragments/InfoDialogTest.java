/*
 * Tests the info dialog's three pages and its link handling. The help page is loaded as data from
 * the content store entry privacy.html and falls back to the app's own help once that entry is
 * removed; the privacy page is loaded by URL from the assets. The WebViewClient answers a mailto
 * link by starting a send intent that carries the account id, and an app: link by showing the
 * tracking opt-in. Each later(400) gives the page time to load before the shadow's last load is
 * read.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class InfoDialogTest extends ScreenTestBase {

	@Test
	public void pagesComeFromTheContentStoreOrTheAppAndLinksMailOrAskForTracking() {
		MainActivity a = startWithMainPaper();
		clickDrawerButton(a, R.id.menuHelpBtn);
		InfoDialogFragment info = (InfoDialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		ShadowWebView web = Shadows.shadowOf(info.webView);
		later(400);
		// help: the page the server published as privacyUrl, kept in the content store
		assertFalse(info.helpButton.isEnabled());
		// getLastLoadData records loadData calls, which is how help and the imprint are shown; the
		// privacy page goes through a URL and is read with getLastLoadedUrl.
		String help = web.getLastLoadData().data;
		assertEquals(App.getInstance().getCache().getText("privacy.html"), help);
		assertTrue(help.contains("Tippen Sie im Kiosk auf ein Titelbild"));

		info.impressumButton.performClick();
		later(400);
		assertFalse(info.impressumButton.isEnabled());
		assertTrue(info.helpButton.isEnabled());
		assertTrue(web.getLastLoadData().data.contains("<h1>Impressum</h1>"));

		info.privacyButton.performClick();
		later(400);
		assertEquals("file:///android_asset/privacy_policy.html", web.getLastLoadedUrl());

		// without the server's page the app's own one is shown
		App.getInstance().getCache().remove("privacy.html");
		info.helpButton.performClick();
		later(400);
		assertTrue(web.getLastLoadData().data.contains("Im Kiosk finden Sie die aktuellen Ausgaben"));

		// a mail link of the help page: the feedback mail with the device's data
		WebViewClient client = web.getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(info.webView, "mailto:leserservice@example.org"));
		Intent mail = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:leserservice@example.org", mail.getDataString());
		assertEquals(a.getString(R.string.feedbackMailSubject), mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		// The mail body must carry the account id.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(DeviceSettings.getInstance().getAccountId()));

		// the opt-in link asks for the tracking consent
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(client.shouldOverrideUrlLoading(info.webView, "app:ga_optin_dialog"));
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(optIn != before && optIn.isShowing());
		assertEquals(a.getString(R.string.trackingOptInTitle), Shadows.shadowOf(optIn).getTitle().toString());
	}
}
