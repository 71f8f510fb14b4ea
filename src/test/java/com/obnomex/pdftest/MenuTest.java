/*
 * Drives the kiosk activity's options menu and checks where each item leads: a feedback mail
 * intent, two message dialogs, the update check's report and the info page. It also covers the two
 * init outcomes that end the activity, a required newer version and an unreachable server. Each
 * step clicks a menu item through the activity's shadow, gives the posted work time with idle or
 * awaitAlert, and only then checks the result. Tests that change the shared LocalServer undo the
 * change in a finally block, so later tests in the same JVM get a normal server.
 */
package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.billing.HelloMessages;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.stubs.server.LocalServer;
import com.obnomex.uilib.InappMessageDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MenuTest extends PdfTestBase {

	/**
	 * Keeps only InappMessageDialog fragments, in the fragment manager's order, and skips the grid
	 * and any other fragment. The list is empty when no dialog is showing.
	 */
	private static List<InappMessageDialog> messageDialogs(PdfTestMainActivity a) {
		List<InappMessageDialog> dialogs = new ArrayList<InappMessageDialog>();
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (f instanceof InappMessageDialog) {
				dialogs.add((InappMessageDialog) f);
			}
		}
		return dialogs;
	}

	/** Picks the menu item and returns the message dialog it added. */
	private static InappMessageDialog pickForDialog(PdfTestMainActivity a, int item) {
		// Counts the dialogs before the click, so the helper still works when earlier picks left
		// dialogs open. For example, with the hello dialog already showing, before is 1, exactly 2
		// dialogs must follow, and the one returned is dialogs.get(1).
		int before = messageDialogs(a).size();
		Shadows.shadowOf(a).clickMenuItem(item);
		// Without this wait the menu handler's fragment transaction may not have run yet, and the
		// count would still equal before.
		idle(300);
		List<InappMessageDialog> dialogs = messageDialogs(a);
		assertEquals(before + 1, dialogs.size());
		return dialogs.get(before);
	}

	@Test
	public void menuSendsFeedbackShowsMessagesUpdateReportAndInfo() {
		// startKiosk returns only after the grid has an adapter, so the menu exists and the init's
		// state is loaded for the lookups below.
		PdfTestMainActivity a = startKiosk();

		// feedback: a mail to the config's address for the country
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_feedback);
		Intent mail = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The expected address is read from the served config under the "de" key rather than
		// written into the test.
		String address = App.getInstance().getState().getMainJson().getFeedbackEmail().get("de");
		assertEquals("mailto:" + address, mail.getDataString());
		assertEquals(text(R.string.feedback_subject), String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT)));
		// Only the app version has to appear in the body; the rest of the text is not checked.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(AppConfig.instance.getAppVersion()));

		// hello messages of the config, and all in-app messages the server holds for the device
		InappMessageDialog hello = pickForDialog(a, R.id.menu_hello_messages);
		assertNotNull(HelloMessages.getHelloMessage());
		assertEquals(HelloMessages.getHelloMessage(), hello.getArguments().getString("helloMessageString"));
		InappMessageDialog messages = pickForDialog(a, R.id.menu_inapp_messages);
		int held = InAppMessages.getInstance().getAllMessages().size();
		// Requiring at least one held message keeps the count comparison from passing with zero on
		// both sides.
		assertTrue(held > 0);
		assertEquals(held, messages.getArguments().getParcelableArrayList("pendingMessages").size());

		// the update check's report
		ShadowAlertDialog.reset();
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_force_update_check);
		AlertDialog report = awaitAlert();
		assertEquals("ForceUpdateCheck test results", String.valueOf(Shadows.shadowOf(report).getTitle()));
		// a version takes the setting of its longest listed prefix: 4.1.11 that of 4.1.1
		assertTrue(String.valueOf(Shadows.shadowOf(report).getMessage()).contains("4.1.11 --> 4.1.1\n"));

		// the info page over the grid, and back
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_info);
		idle(200);
		TextView info = (TextView) a.findViewById(R.id.info_text);
		assertTrue(info.getText().toString().contains(AppConfig.instance.getDisplayName()));
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_back);
		idle(200);
		// Back has to pop the info page completely: no back stack entries and no info_text view
		// left.
		assertEquals(0, a.getFragmentManager().getBackStackEntryCount());
		assertTrue(a.findViewById(R.id.info_text) == null);
	}

	@Test
	public void forcedUpdateOpensTheStoreLinkAndEnds() {
		// The finally block resets the requirement to the app's own version, so later inits are
		// not forced updates.
		LocalServer.get().requireAppVersion("9.0.0");
		try {
			ActivityController<PdfTestMainActivity> controller = Robolectric.buildActivity(PdfTestMainActivity.class).setup();
			PdfTestMainActivity a = controller.get();
			AlertDialog dialog = awaitAlert();
			assertEquals(100, App.getInstance().getState().getStatus());
			assertEquals(App.getInstance().getState().getMainJson().getUpdateText(), String.valueOf(Shadows.shadowOf(dialog).getMessage()));
			// Because the dialog cannot be cancelled, the positive button is the only way out, and
			// that button opens the store and finishes the activity.
			assertFalse(Shadows.shadowOf(dialog).isCancelable());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(100);
			Intent store = Shadows.shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(App.getInstance().getState().getMainJson().getAndroidStoreLink(), store.getDataString());
			assertTrue(a.isFinishing());
			// This controller is not the one in PdfTestBase.started, so closeKiosk does not tear
			// it down and the test does it here.
			controller.pause().stop().destroy();
		} finally {
			LocalServer.get().requireAppVersion(AppConfig.instance.getAppVersion());
		}
	}

	@Test
	public void initErrorEndsWithItsDialog() {
		// Keeps the port so the finally block can restart the server where the app expects it;
		// stopping the server makes the init fail with status -1.
		int port = LocalServer.get().getPort();
		LocalServer.stop();
		try {
			ActivityController<PdfTestMainActivity> controller = Robolectric.buildActivity(PdfTestMainActivity.class).setup();
			PdfTestMainActivity a = controller.get();
			AlertDialog dialog = awaitAlert();
			assertEquals(-1, App.getInstance().getState().getStatus());
			assertEquals(text(R.string.p4pengine_incompatible_version), String.valueOf(Shadows.shadowOf(dialog).getMessage()));
			// The negative button has to finish the activity.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle(100);
			assertTrue(a.isFinishing());
			// not destroyed: the app ends its process then, which would end the test's JVM
			controller.pause().stop();
		} finally {
			LocalServer.start(port);
		}
	}
}
