/*
 * Tests of the bookmark and read-flag service that the reader uses from its own process. The first
 * test opens a readable issue from the kiosk and takes the MerkzettelService start from the queue
 * of started services. It then binds to the service and drives it through MerkzettellProxy,
 * checking read flags, a bookmark added and removed, and the add, list and del requests the stub
 * server recorded. The second test shows that read flags survive a restart of the managers and are
 * gone after clearReadIds.
 */
package com.obnomex.mol.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.widget.ListView;

import com.obnomex.AppTestBase;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.stubs.server.LocalServer;
import com.obnomex.uilib.QueCoverFlow;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookmarkServiceTest extends AppTestBase {

	/** How many requests of the action this device sent (adds: only those of the article). */
	private static int sent(String action, int article) {
		// Counts requests with the action from this device's current account. An article below 0
		// matches any request. Otherwise the bookmarks text must contain the article key, for
		// example "article":42 for id 42.
		int count = 0;
		for (Map<String, String> r : LocalServer.get().requests("/xml/bookmarks")) {
			if (action.equals(r.get("action")) && DeviceSettings.getInstance().getAccountId().equals(r.get("appid"))
					&& (article < 0 || r.get("bookmarks").contains("\"article\":" + article))) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void startedWhenAnIssueOpensAClientAddsFlagsAndRemovesThroughTheBinder() throws Exception {
		MainActivity main = startMain();
		ListView papers = (ListView) main.findViewById(R.id.chooseMainIssueList);
		papers.performItemClick(papers.getChildAt(0), 0, 0);
		main.findViewById(R.id.chooseMainIssueNextBtn).performClick();
		idle(500);
		// the first readable issue of the kiosk is loaded, then opens
		List<Issue> issues = MOLApp.getInstance().getKioskIssues();
		int index = 0;
		// Skips kiosk issues the storage does not accept, so the issue opened is a readable one.
		while (!App.getInstance().getStorage().accepts(issues.get(index))) {
			index++;
		}
		Issue issue = issues.get(index);
		((QueCoverFlow) main.findViewById(R.id.kioskCoverFlow)).setCurrentItem(index, false);
		idle(300);
		// Records the evZipDirReady event, so the wait below ends once the issue's files are in
		// place.
		Recorder loaded = new Recorder("evZipDirReady");
		main.findViewById(R.id.kioskBuyBtn).performClick();
		waitFor(() -> !loaded.data.isEmpty(), 60000);
		idle(500);
		assertEquals(PdfActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		Intent start;
		do {
			// The queue of started services holds other services too. Entries without a component,
			// or for another class, are skipped until MerkzettelService appears.
			start = app.getNextStartedService();
		} while (start.getComponent() == null || !start.getComponent().getClassName().equals(MerkzettelService.class.getName()));
		assertEquals("start", start.getAction());

		// the reader runs in its own process: it talks to the service through a proxy
		IBinder binder = Robolectric.buildService(MerkzettelService.class, start).create().startCommand(0, 1).get().onBind(start);
		MerkzettellRemote client = new MerkzettellProxy(binder);
		// an article of the issue, as the article view holds it
		List<List<Article>> found = new ArrayList<>();
		// A search brings up articles of the opened issue: the one whose document id equals the
		// issue id is used.
		MerkzettelManager.getInstance().startSync("der", found::add, null, null);
		waitFor(() -> !found.isEmpty(), 20000);
		Article article = found.get(0).stream().filter(a -> a.getDocumentId() == issue.getIssueId()).findFirst().get();
		waitFor(() -> article.getTitle() != null, 20000);
		String json = article.toJson().toString();
		int id = article.getArticleId();
		int page = article.getPage();

		assertFalse(client.isRead(id));
		assertTrue(client.markRead(json, issue.getIssueId()));
		assertTrue(client.isRead(id));

		assertFalse(client.hasBookmark(issue.getIssueId(), page, id));
		assertTrue(client.addBookmark(json, issue.getIssueId(), issue.getGroupId(), issue.getReleaseDate().getTime()));
		assertTrue(client.hasBookmark(issue.getIssueId(), page, id));
		// Counted before the wait, so a list request sent after the add can be told apart from
		// earlier ones.
		int lists = sent("list", -1);
		// sent, then the server's list (with the bookmark's id there) is fetched again
		waitFor(() -> sent("add", id) == 1 && sent("list", -1) > lists, 20000);
		idle(300);

		assertTrue(client.removeItem(json, issue.getIssueId()));
		assertFalse(client.hasBookmark(issue.getIssueId(), page, id));
		// Exactly one del request from this account, for the bookmark just removed.
		waitFor(() -> sent("del", -1) == 1, 20000);

		assertTrue(client.markUnread(json, issue.getIssueId()));
		assertFalse(client.isRead(id));
	}

	@Test
	public void readFlagsAreKeptAcrossARestartUntilReset() {
		startMain();
		List<List<Article>> found = new ArrayList<>();
		MerkzettelManager.getInstance().startSync("Stadt", found::add, null, null);
		waitFor(() -> !found.isEmpty(), 20000);
		Article read = found.get(0).get(0);
		Article unread = found.get(0).get(1);
		ArticleManager.getInstance().markRead(read);
		ArticleManager.getInstance().markRead(unread);
		ArticleManager.getInstance().markUnread(unread);

		// Forgetting the managers and starting again makes the read flags come back from storage,
		// not from memory.
		Managers.forget();
		startMain();
		assertTrue(ArticleManager.getInstance().isRead(read));
		assertFalse(ArticleManager.getInstance().isRead(unread));

		// The reset must last across the next restart as well.
		ArticleManager.getInstance().clearReadIds();
		Managers.forget();
		startMain();
		assertFalse(ArticleManager.getInstance().isRead(read));
	}
}
