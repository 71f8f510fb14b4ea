/*
 * Tests that bookmarks not yet sent survive a reload and a restart. In the first test the managers
 * are set up without starting the app, so there is no init to send with and no server list stored,
 * yet the local bookmark file and its pending add must remain. In the second test the bookmark URL
 * points to an unreachable port while a bookmark is made, the URL is then restored, and after a
 * restart the stub server must receive the add.
 */
package com.obnomex.mol.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.AppTestBase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BookmarkSyncTest extends AppTestBase {

	@Test
	public void aBookmarkNotYetSentIsKeptWhenLoadedBeforeTheFirstServerList() {
		Application app = RuntimeEnvironment.getApplication();
		// The managers are set up directly, without startMain, so no init response exists.
		ArticleManager.init(app.getFilesDir());
		BookmarkManager.initialize(app);
		BookmarkManager.getInstance().loadAll(null);
		// no init yet: the bookmark cannot be sent, and no server list was ever stored
		CacheItem bookmark = BookmarkManager.getInstance().addArticleBookmark(new Article(7, 5002, 1), 101, new Date());
		// Waits for the background bookmark work, so the file is written before it is loaded
		// again.
		Managers.awaitBookmarkTasks();
		idle(100);

		BookmarkManager.getInstance().loadAll(null);
		assertTrue(bookmark.getFile().exists());
		assertEquals(1, BookmarkManager.getInstance().getItems().size());
		// The bookmark is still queued to be added, since it could not be sent.
		assertEquals(1, BookmarkManager.getItemsToAdd().length());
	}

	@Test
	public void anUploadThatFailedIsSentAgainAtTheNextStart() {
		startMain();
		List<List<Article>> found = new ArrayList<>();
		MerkzettelManager.getInstance().startSync("Buslinie", found::add, null, null);
		waitFor(() -> !found.isEmpty(), 20000);
		Article article = found.get(0).get(0);
		Issue issue = article.getIssue();

		// the bookmark server cannot be reached while the bookmark is made
		Map<String, String> urls = App.getInstance().getState().getMainJson().getUrls();
		// Port 1 on the loopback address is not served, so the upload fails. put returns the old
		// URL, which is restored once the bookmark is made.
		String server = urls.put("Bookmarks", "http://127.0.0.1:1/xml/bookmarks");
		BookmarkManager.getInstance().addArticleBookmark(article, issue.getGroupId(), issue.getReleaseDate());
		Managers.awaitBookmarkTasks();
		idle(100);
		urls.put("Bookmarks", server);

		Managers.forget();
		startMain();
		// The test passes only when an add for this article reaches the server after the restart.
		waitFor(() -> {
			for (Map<String, String> r : LocalServer.get().requests("/xml/bookmarks")) {
				if ("add".equals(r.get("action")) && r.get("bookmarks").contains("\"article\":" + article.getArticleId())) {
					return true;
				}
			}
			return false;
		}, 20000);
	}
}
