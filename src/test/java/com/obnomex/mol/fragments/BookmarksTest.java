/*
 * Exercises bookmarks end to end against the local stub server. An article bookmark and a page
 * bookmark are added and their sync requests checked, and the article is shown in the bookmark
 * list. After a restart the page thumbnail is fetched, and finally the article is removed through
 * the action mode. firstHit runs a search and waits for the article's text. sent filters the
 * recorded /xml/bookmarks requests by action and by this device's account id. The test's waits
 * poll these request logs, since syncing happens away from the test thread.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.AppTestBase;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.ArticleBookmark;
import com.obnomex.mol.xmlfeatures.BookmarkManager;
import com.obnomex.mol.xmlfeatures.Managers;
import com.obnomex.mol.xmlfeatures.MerkzettelManager;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.stubs.server.LocalServer;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookmarksTest extends AppTestBase {

	/** The first hit of a search, once its text is there. */
	static Article firstHit(String words) {
		// found collects each result list the search callback delivers; only the first article of
		// the first list is used, so a search with no hits throws at get(0).
		List<List<Article>> found = new ArrayList<>();
		MerkzettelManager.getInstance().startSync(words, found::add, null, null);
		waitFor(() -> !found.isEmpty(), 20000);
		Article article = found.get(0).get(0);
		// A hit can be delivered before its title is set, and the list row is later compared
		// against that title.
		waitFor(() -> article.getTitle() != null, 20000);
		return article;
	}

	static List<Map<String, String>> sent(String action) {
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, String> r : LocalServer.get().requests("/xml/bookmarks")) {
			// Calling equals on action keeps a request that lacks the action parameter from
			// causing a null dereference; the appid match drops requests from other accounts.
			if (action.equals(r.get("action")) && DeviceSettings.getInstance().getAccountId().equals(r.get("appid"))) {
				result.add(r);
			}
		}
		return result;
	}

	@Test
	public void articleAndPageBookmarksSyncedListedWithThumbnailAndRemoved() {
		MainActivity activity = startMain();
		Article article = firstHit("Buslinie");
		Issue issue = article.getIssue();
		// the article view bookmarks through the service, the reader's page strip through its page group
		BookmarkManager.getInstance().addArticleBookmark(article, issue.getGroupId(), issue.getReleaseDate());
		// The group's file name is built from the group id, the issue id and the release time in
		// milliseconds; the 30x40 bitmap is added as page 1.
		BookmarkManager.getInstance().loadGroup(BitmapCache.buildFileName(issue.getGroupId(), issue.getIssueId(),
				issue.getReleaseDate().getTime())).addPage(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), 1);
		// Expected JSON items: for example issue 7, page 3, article 12 gives
		// {"document":7,"page":3,"article":12}; the page item uses page 1 and article 0, matching
		// the page added above.
		String articleItem = "{\"document\":" + issue.getIssueId() + ",\"page\":" + article.getPage() + ",\"article\":" + article.getArticleId() + "}";
		String pageItem = "{\"document\":" + issue.getIssueId() + ",\"page\":1,\"article\":0}";
		// Both adds must have reached the server and at least two list requests must have been
		// made before the UI is checked.
		waitFor(() -> sent("add").stream().anyMatch(r -> r.get("bookmarks").contains(articleItem))
				&& sent("add").stream().anyMatch(r -> r.get("bookmarks").contains(pageItem)) && sent("list").size() >= 2, 20000);

		// the list holds the article; the page bookmark is the reader's
		activity.showBookmarks();
		idle(500);
		ListView list = (ListView) activity.findViewById(R.id.merk_article_list);
		assertEquals(1, list.getCount());
		assertEquals(article.getTitle(), ((TextView) list.getChildAt(0).findViewById(R.id.search_result_articleTitle)).getText().toString());

		// at the next start the page's thumbnail comes from the server list
		Managers.forget();
		MainActivity second = startMain();
		// The thumbnail request is named issueId-1.png for page 1 of the issue.
		waitFor(() -> !LocalServer.get().requests("/xml/thumbs/" + issue.getIssueId() + "-1.png").isEmpty(), 20000);
		idle(500);
		boolean thumb = false;
		for (CacheItem item : BookmarkManager.getInstance().getItems()) {
			File file = item.getFile();
			// An item counts as the thumbnail when it is not an article bookmark, its file name
			// ends in _1 and the file is not empty; |= lets any single match set the flag.
			thumb |= !(item instanceof ArticleBookmark) && file.getName().endsWith("_1") && file.length() > 0;
		}
		assertTrue(thumb);

		// removed from the list with the action bar
		second.showBookmarks();
		idle(500);
		list = (ListView) second.findViewById(R.id.merk_article_list);
		// The menu action starts the selection mode first; the row is checked after that, and the
		// removal runs through the action mode's menu.
		Shadows.shadowOf(second).clickMenuItem(R.id.merkRemoveAction);
		list.setItemChecked(0, true);
		((MerkFragment) second.getCurrentFragment()).actionMode.getMenu().performIdentifierAction(R.id.libraryRemoveSelectedAction, 0);
		// List requests accumulate across both starts, so four or more means further lists
		// followed the delete.
		waitFor(() -> !sent("del").isEmpty() && sent("list").size() >= 4, 20000);
		idle(500);
		assertEquals(0, list.getCount());
		// The counter starts with the number; checking for "0 " rather than "0" keeps a value such
		// as 10 from passing.
		assertTrue(((TextView) second.findViewById(R.id.articleNumberText)).getText().toString().startsWith("0 "));
	}
}
