/*
 * Tests what the app shows after start from the server's messages, and the feedback mail. The
 * in-app messages m1 to m3 are read from InAppMessages. The coupon message appears as an alert;
 * the others, along with the hello and update messages, appear as InappMessageDialog fragments
 * whose arguments are checked. The feedback test takes the mailto link from the cached privacy
 * page and checks the ACTION_SENDTO intent MainActivity starts with it.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.billing.HelloMessages;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.uilib.InappMessageDialog;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The in-app and hello messages after the start, and the feedback mail. */
public class MessagesTest extends CoreTestBase {

	/**
	 * Ids are kept in list order, so the order of messages is part of every comparison.
	 */
	private static List<String> ids(List<InappMessage> messages) {
		List<String> ids = new ArrayList<String>();
		for (InappMessage m : messages) {
			ids.add(m.getId());
		}
		return ids;
	}

	/** The arguments of the message dialogs shown. */
	private static List<Bundle> messageDialogs(MainActivity main) {
		List<Bundle> result = new ArrayList<Bundle>();
		// Walks the activity's fragments in the fragment manager's order, so index 0 and 1 below
		// depend on the order the dialogs were added.
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (f instanceof InappMessageDialog) {
				result.add(f.getArguments());
			}
		}
		return result;
	}

	@Test
	public void inAppAndHelloMessagesAreShownAfterInit() {
		clearAlerts();
		MainActivity main = startMain();
		// the server's messages (app.json): text, HTML, coupon
		List<InappMessage> messages = InAppMessages.getInstance().getMessages();
		assertEquals(Arrays.asList("m1", "m2", "m3"), ids(messages));
		// the coupon as an alert, the others in the message dialog, hello and update in the other
		assertEquals(messages.get(2).getBody(), awaitAlert());
		List<Bundle> dialogs = messageDialogs(main);
		assertEquals(2, dialogs.size());
		// The first dialog lists the pending messages m1 and m2; the second carries the hello and
		// update strings.
		List<InappMessage> pending = dialogs.get(0).getParcelableArrayList("pendingMessages");
		assertEquals(Arrays.asList("m1", "m2"), ids(pending));
		assertEquals(HelloMessages.getHelloMessage(), dialogs.get(1).getString("helloMessageString"));
		assertEquals(HelloMessages.getUpdateMessage(), dialogs.get(1).getString("updateMessageString"));

		// the read coupon is confirmed: the server lists it no more
		waitFor(() -> InAppMessages.getInstance().refresh()
				&& !ids(InAppMessages.getInstance().getMessages()).contains("m3"), 10000);
		// hello messages are new once; all of them can be shown again
		main.layoutShowNewHelloMessages(null);
		idle(500);
		assertEquals(2, messageDialogs(main).size());
		main.layoutShowAllHelloMessages(null);
		idle(500);
		assertEquals(3, messageDialogs(main).size());
	}

	@Test
	public void feedbackMailCarriesTheAppsData() {
		MainActivity main = startMain();
		// the mail link of the help page the info dialog shows
		Matcher link = Pattern.compile("mailto:[^\"]+").matcher(App.getInstance().getCache().getText("privacy.html"));
		assertTrue(link.find());

		assertTrue(main.sendFeedbackEmail(link.group()));
		Intent mail = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(link.group(), mail.getDataString());
		assertEquals(text(R.string.feedbackMailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body must hold the app version, the device id label and the account id.
		assertTrue(body.contains(AppConfig.instance.getAppVersion()));
		assertTrue(body.contains(DeviceSettings.getInstance().getDeviceIdLabel()));
		assertTrue(body.contains(DeviceSettings.getInstance().getAccountId()));
	}
}
