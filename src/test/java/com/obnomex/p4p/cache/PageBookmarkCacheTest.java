/*
 * Checks the reader's page cache for one issue's key: placeholder files as saved pages, pages kept
 * while reading, listing on the next load, and deletion of a single page and then of a whole issue
 * without touching another issue. The key is built from group id, issue id and release time, the
 * same key the reader uses.
 */
package com.obnomex.p4p.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ModelTestBase;

import org.junit.Test;

import java.io.FileOutputStream;
import java.util.List;

/** The page-bookmark cache (p4p.cache) of the reader: page images per issue. */
public class PageBookmarkCacheTest extends ModelTestBase {

	@Test
	public void pageImagesAreStoredListedAndDeletedPerIssue() throws Exception {
		startApp();
		List<Issue> issues = App.getInstance().getState().getPlacesJson().getIssues();
		Issue issue = issues.get(0), other = issues.get(1);
		// initialize must succeed before getInstance returns the cache used below.
		assertTrue(BitmapCache.initialize(App.getInstance()));
		BitmapCache cache = BitmapCache.getInstance();
		// the reader opens the issue's pages by the key P4PActivity gives it
		String key = key(issue);
		PageGroup pages = cache.loadGroup(key);
		assertFalse(pages.hasPage(1));
		// a saved page: its placeholder file, into which the page image is rendered
		CacheItem saved = pages.createPlaceholder(null, 1);
		Bitmap image = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(saved.getFile())) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// a page image kept while reading: scaled down to the cache's limit, not a saved page
		CacheItem kept = pages.addPage(image, 2);
		Bitmap stored = BitmapFactory.decodeFile(kept.getFile().getPath());
		// The decoded image has 4 bytes per pixel, so its area times 4 must stay within 200 << 10
		// = 204800 bytes.
		assertTrue(stored.getWidth() * stored.getHeight() * 4 <= 200 << 10);
		// The aspect ratio is kept: at 300 x 400, 600 * 400 and 800 * 300 are both 240000; the
		// tolerance of 1600 allows the width to be off by up to 2 pixels.
		assertEquals(600 * stored.getHeight(), 800 * stored.getWidth(), 800 * 2);
		cache.loadGroup(key(other)).createPlaceholder(null, 1);
		// the next opening lists the saved page of this issue only
		PageGroup again = cache.loadGroup(key);
		assertTrue(again.hasPage(1));
		assertFalse(again.hasPage(2));
		// Two items, the saved page 1 and the kept page 2, although only page 1 counts as a page.
		assertEquals(2, again.getItems().size());
		assertTrue(cache.loadAll(null));
		for (CacheItem item : cache.getItems()) {
			// Only the items of this issue are checked, matched by subId.
			if (item.getSubId() == issue.getIssueId()) {
				assertEquals(issue.getGroupId(), item.getGroupId());
				assertEquals(issue.getReleaseDate(), item.getDate());
			}
		}
		// removing the saved page deletes its image
		again.removePage(1);
		assertFalse(saved.getFile().exists());
		assertFalse(cache.loadGroup(key).hasPage(1));
		// deleting the issue deletes its images, not those of another issue
		cache.loadAll(null);
		assertTrue(cache.removeGroup(issue.getIssueId()));
		assertFalse(kept.getFile().exists());
		assertTrue(cache.loadGroup(key(other)).hasPage(1));
	}

	private static String key(Issue issue) {
		return BitmapCache.buildFileName(issue.getGroupId(), issue.getIssueId(), issue.getReleaseDate().getTime());
	}
}
