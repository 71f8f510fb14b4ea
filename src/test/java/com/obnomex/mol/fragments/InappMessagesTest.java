/*
 * Tests the in-app message dialogs. One is a paged queue of server messages, with marking as
 * shown, confirmation requests and a single deferral. The other is a tabbed dialog of the config's
 * hello and update texts. dialog tells the two kinds apart by whether the fragment's arguments
 * carry a pendingMessages list. message looks a message up by id, and confirmed searches the
 * server's recorded /inapp/confirm requests. Because confirmations are recorded on the server,
 * each test restarts it, so one test's confirmations cannot satisfy another's checks.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.stubs.server.LocalServer;
import com.newscope.epaper.waz.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

public class InappMessagesTest extends ScreenTestBase {

	/** Messages are confirmed here: each test gets a server of its own (on the same port). */
	@Before
	public void freshServer() {
		// The port is read before stopping so the new server listens on the same address.
		int port = LocalServer.get().getPort();
		LocalServer.stop();
		LocalServer.start(port);
	}

	@AfterClass
	public static void dropServer() {
		// Stops the server once the class is done so it does not keep running for other test
		// classes.
		LocalServer.stop();
	}

	/** The shown message dialog with a queue of messages (pages), or the one without (tabs). */
	static InappMessageDialog dialog(MainActivity a, boolean queue) {
		for (Fragment f : a.getFragmentManager().getFragments()) {
			// isAdded skips dialogs already closed, and a null pendingMessages list marks the tab
			// kind, so comparing with queue selects the wanted kind; null comes back when none is
			// showing, which the second test's wait polls for.
			if (f instanceof InappMessageDialog && f.isAdded()
					&& (f.getArguments().getParcelableArrayList("pendingMessages") != null) == queue) {
				return (InappMessageDialog) f;
			}
		}
		return null;
	}

	static InappMessage message(String id) {
		// Returns null for an unknown id, so the callers' chained calls would throw.
		for (InappMessage m : InAppMessages.getInstance().getAllMessages()) {
			if (m.getId().equals(id)) {
				return m;
			}
		}
		return null;
	}

	static boolean confirmed(String id) {
		for (Map<String, String> q : LocalServer.get().requests("/inapp/confirm")) {
			if (id.equals(q.get("id"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void messagesArePagedAndMarkedShownALinkLeavesAndHelloTabsShow() {
		MainActivity a = startWithMainPaper();
		InappMessageDialog messages = dialog(a, true);
		View page = messages.getView();
		TextView counter = (TextView) page.findViewById(R.id.page_counter);
		WebView html = (WebView) page.findViewById(R.id.html_webview);
		// page 1, a text: shown, so marked and confirmed to the server
		assertEquals("1 / 2", counter.getText().toString());
		assertEquals(message("m1").getBody(), ((TextView) page.findViewById(R.id.message_text)).getText().toString());
		// m1 is no longer new right after its page is displayed: a text message is marked as soon
		// as it is seen.
		assertFalse(InAppMessages.getInstance().isNew(message("m1")));
		waitFor(() -> confirmed("m1"), 10000);

		// page 2, a page of the server; it may be put off once, so it is held until the dialog closes
		page.findViewById(R.id.next_button).performClick();
		assertEquals("2 / 2", counter.getText().toString());
		assertEquals(View.VISIBLE, html.getVisibility());
		assertEquals(LocalServer.baseUrl() + "/inapp/view/m2", Shadows.shadowOf(html).getLastLoadedUrl());
		// m2 stays new while it is on screen, because it is only marked when the dialog closes or
		// a link leaves it.
		assertTrue(InAppMessages.getInstance().isNew(message("m2")));
		page.findViewById(R.id.prev_button).performClick();
		assertEquals("1 / 2", counter.getText().toString());
		page.findViewById(R.id.next_button).performClick();

		// a web link: the dialog closes, the message counts as read, the link opens outside
		String link = LocalServer.baseUrl() + "/web/help.html";
		// true means the WebView client handles the link itself instead of loading it in the view.
		assertTrue(Shadows.shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, link));
		Intent browser = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
		idle(200);
		assertFalse(messages.isAdded());
		assertFalse(InAppMessages.getInstance().isNew(message("m2")));
		// The confirm request goes out asynchronously, hence the poll.
		waitFor(() -> confirmed("m2"), 10000);

		// the hello and update texts of the config, as tabs; shown once
		InappMessageDialog hello = dialog(a, false);
		View tabs = hello.getView();
		RadioButton helloTab = (RadioButton) tabs.findViewById(R.id.hello_radio);
		RadioButton updateTab = (RadioButton) tabs.findViewById(R.id.update_radio);
		assertTrue(helloTab.isChecked());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.html_webview).getVisibility());
		// The end-of-life tab is hidden in this setup, leaving only hello and update.
		assertEquals(View.GONE, tabs.findViewById(R.id.eol_radio).getVisibility());
		updateTab.performClick();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.update_webview).getVisibility());
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.html_webview).getVisibility());
		// After the tabs have been shown, the config's hello messages report none left.
		assertFalse(App.getInstance().getState().getMainJson().getHelloMessages().hasMessages());
		tabs.findViewById(R.id.close_button).performClick();
		idle(200);
		assertFalse(hello.isAdded());
	}

	@Test
	public void closedMessageIsPutOffOnceThenCountsAsShown() {
		MainActivity a = startWithMainPaper();
		InappMessageDialog messages = dialog(a, true);
		messages.getView().findViewById(R.id.next_button).performClick();
		// defers is read after paging to m2, because closing must lower it by exactly one.
		int defers = message("m2").getDeferCount();
		assertTrue(defers > 0);
		messages.getView().findViewById(R.id.close_button).performClick();
		idle(200);
		assertFalse(messages.isAdded());
		assertTrue(InAppMessages.getInstance().isNew(message("m2")));
		assertEquals(defers - 1, message("m2").getDeferCount());
		// A deferred message sends no confirmation.
		assertFalse(confirmed("m2"));

		// the next init (e.g. after a push) shows it again; without defers left it is read at once
		App.getInstance().startBackgroundInit(true);
		waitFor(() -> dialog(a, true) != null, 30000);
		InappMessageDialog again = dialog(a, true);
		assertNotNull(again);
		// With only m2 pending, the page navigation bar is hidden.
		assertEquals(View.INVISIBLE, again.getView().findViewById(R.id.nav_bar).getVisibility());
		// With no defers left, m2 is marked as soon as it is shown.
		assertFalse(InAppMessages.getInstance().isNew(message("m2")));
		waitFor(() -> confirmed("m2"), 10000);
	}
}
