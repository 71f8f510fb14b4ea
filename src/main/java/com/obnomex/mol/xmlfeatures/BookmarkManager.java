/*
 * Keeps the user's page and article bookmarks as files in a bitmap cache directory and keeps them
 * in step with a server list. Every local add or delete is first queued as a pending add or remove
 * in the "Merkzettels" shared preferences by updatePendingItems, and then sent by AddBookmarksTask
 * or RemoveBookmarksTask. checkPendingItems sends whichever queue is non-empty, or else starts an
 * UpdateBookmarksTask; onSyncFinished either checks again at once or retries a minute later
 * through DelayedCheckTask. loadAll compares the files on disk with getPlatformItems, deletes
 * entries the list lacks and fetches missing content. initialize must run first, because every
 * static helper reads appContext.
 */
package com.obnomex.mol.xmlfeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.obnomex.mol.MOLApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.p4p.cache.PageGroup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class BookmarkManager extends BitmapCache {
	/**
	 * Application context set by initialize; getItemsToAdd, getItemsToRemove and the other
	 * preference helpers dereference it, so calling them before initialize fails.
	 */
	static Context appContext;

	/**
	 * On API 11 and later, the add, remove, thumbnail and update tasks all run on this one thread,
	 * one at a time, in the order they were submitted.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * Items deleted since the last onChanged; onChanged passes them to a remove task and then
	 * clears the list.
	 */
	private List<CacheItem> pendingBookmarks = new ArrayList<CacheItem>();

	/**
	 * checkPendingItems starts an update task only while this field is null.
	 */
	UpdateBookmarksTask syncTask = null;

	/**
	 * The weak keys let a listener drop out once nothing else references it; the map's values are
	 * unused, so it works as a weak set.
	 */
	WeakHashMap<Refreshable, Void> listeners = new WeakHashMap<Refreshable, Void>();

	protected BookmarkManager() {
		super();
	}

	/**
	 * Returns null while no cache instance has been created.
	 */
	public static BookmarkManager getInstance() {
		return instance != null ? (BookmarkManager) instance : null;
	}

	/**
	 * Creates the bookmark manager once as the app's bitmap cache, in "<external files>/.bookmarks"
	 * like BitmapCache.initialize; the items are read by loadAll.
	 */
	public static synchronized boolean initialize(Context context) {
		// Set before the early return, so a repeated call still refreshes the stored context.
		appContext = context.getApplicationContext();
		if (instance instanceof BookmarkManager) {
			return true;
		}
		// The instance is assigned before open runs, so it stays in place even when open reports
		// failure.
		return (instance = new BookmarkManager()).open(
				context.getExternalFilesDir(null), ".bookmarks", 200 << 10);
	}

	/**
	 * Called when an add or remove request ended. After success the next pending batch or the
	 * list sync runs at once; after a failure the in-flight marker of the adds is dropped, so the
	 * batch is sent again by the check one minute later.
	 */
	final void onSyncFinished(boolean success) {
		if (!success) {
			appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE
					| Context.MODE_MULTI_PROCESS).edit().remove("itemsToAddSending").commit();
		}
		// After success the check runs at once on this thread; after failure it runs again after
		// 60000 ms.
		scheduleCheckPendingItems(success);
	}

	/**
	 * A page thumbnail was written to the item's file: its old bitmap is dropped and the listeners
	 * show the new one.
	 */
	final void onThumbnailReady(CacheItem item) {
		item.recycle();
		notifyBookmarkUpdatedListeners(item);
	}

	/**
	 * Turns a server entry into a local bookmark file and loads it back; it returns null for null
	 * input or when the article file cannot be written. An "article" value above 0 gives an
	 * article bookmark file that holds just that id, and anything else gives an empty page
	 * bookmark file.
	 */
	CacheItem createBookmark(JSONObject json) {
		if (json == null) {
			return null;
		}
		CacheItem item = null;
		File bookmarkFile = null;
		int subId = json.optInt("article");
		int documentId = json.optInt("document");
		int pageNumber = json.optInt("page");
		int groupId = json
				.optJSONObject("issueDict").optInt(
						"groupId");
		long issueDate = json
				.optJSONObject("issueDict").optLong(
						"release_date_full_ts");
		try {
			// The timestamp is in seconds, so it is multiplied by 1000 to get milliseconds; the
			// format and parse round trip then drops the time of day, so 14:30 on some day becomes
			// 00:00 of that day in the device's default time zone.
			Date releaseDate = new Date(issueDate * 1000);
			// round the date to the day
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
			String dateString = formatter.format(releaseDate);
			Date obtainedDate = formatter.parse(dateString);
			issueDate = obtainedDate.getTime();
		} catch (ParseException e) {
		}
		if (subId > 0) {
			// create article bookmark
			bookmarkFile = new File(directory, buildFileName(groupId,
					documentId, issueDate, pageNumber, subId));
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			try {
				fos = new FileOutputStream(bookmarkFile);
				dos = new DataOutputStream(fos);
				// A file that holds only the article id is what loadItem accepts as an article
				// bookmark when no bytes follow the id.
				dos.writeInt(subId);
			} catch (Throwable t) {
				bookmarkFile = null;
			} finally {
				try {
					fos.close();
					dos.close();
				} catch (Throwable t) {
				}
			}
		} else {
			// create page bookmark
			bookmarkFile = new File(directory, buildFileNameWithIndex(groupId,
					documentId, issueDate, pageNumber));
			try {
				// If the file already exists, createNewFile returns false and the existing file is
				// still loaded below.
				bookmarkFile.createNewFile();
			} catch (IOException e) {
			}
		}
		if (bookmarkFile != null) {
			// loadItem decides from the name and the content whether the file is an article
			// bookmark or a plain cache item.
			item = loadItem(bookmarkFile);
		}
		return item;
	}

	/**
	 * Builds a dot-prefixed name of five base-36 fields joined by underscores; loadItem depends on
	 * the five-part split and reads the article id from the last field. For example, group 10,
	 * document 36, date 0, page 1 and article 100 give ".a_10_0_1_2s". Negative values add a '-'
	 * rather than an '_', so the name still has five parts.
	 */
	private static String buildFileName(int groupId, int documentId,
			long issueDate, int pageNumber, int subId) {
		return String.format(".%1$s_%2$s_%3$s_%4$s_%5$s",
				Integer.toString(groupId, Character.MAX_RADIX),
				Integer.toString(documentId, Character.MAX_RADIX),
				Long.toString(issueDate, Character.MAX_RADIX),
				Integer.toString(pageNumber, Character.MAX_RADIX),
				Integer.toString(subId, Character.MAX_RADIX));
	}

	/**
	 * Returns, in order, the non-null entries of items whose (document, page, article) triple
	 * matches no entry in excludedItems; optInt reads a missing key as 0.
	 */
	private static JSONArray excludeItems(JSONArray items,
			JSONArray excludedItems) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject itemJson = items.optJSONObject(i);
			if (itemJson != null) {
				boolean itemContained = false;
				for (int j = 0; j < excludedItems.length(); j++) {
					JSONObject excludeItemJson = excludedItems.optJSONObject(j);
					if (excludeItemJson != null
							&& itemJson.optInt("document") == excludeItemJson
									.optInt("document")
							&& itemJson.optInt("page") == excludeItemJson
									.optInt("page")
							&& itemJson.optInt("article") == excludeItemJson
									.optInt("article")) {
						itemContained = true;
						break;
					}
				}
				if (!itemContained) {
					result.put(itemJson);
				}
			}
		}
		return result;
	}

	/**
	 * The item is used only for the log line; every listener's refresh runs on the calling thread
	 * while the lock on listeners is held.
	 */
	final void notifyBookmarkUpdatedListeners(CacheItem item) {
		Log.d("Merkzettel", "notifyBookmarkUpdatedListeners "
				+ item.toString());
		synchronized (listeners) {
			// copy first so listeners may change the map while being notified
			List<Refreshable> listenerList = new ArrayList<Refreshable>();
			for (Refreshable listener : listeners.keySet()) {
				listenerList.add(listener);
			}
			for (Refreshable listener : listenerList) {
				listener.refresh();
			}
		}
	}

	/**
	 * When true, the check runs synchronously on the caller's thread; otherwise each call creates
	 * a new Timer.
	 */
	final void scheduleCheckPendingItems(boolean immediately) {
		if (immediately) {
			checkPendingItems();
		} else {
			// retry after one minute
			new Timer().schedule(new DelayedCheckTask(this), 60000L);
		}
	}

	/**
	 * Keeps the two persisted queues exclusive for one (document, page, article) triple: an add
	 * appends it to itemsToAdd unless it is already there and cancels a queued removal, and a
	 * remove does the reverse. For example, with A queued for removal, add(A) appends A to
	 * itemsToAdd and drops it from itemsToRemove.
	 */
	private static void updatePendingItems(CacheItem item, boolean add) {
		int objectInAddIndex = -1;
		int objectInRemoveIndex = -1;
		JSONArray pendingItemsAdd = getItemsToAdd();
		JSONArray pendingItemsRemove = getItemsToRemove();
		JSONObject itemJson = bookmarkToJson(item);
		boolean addChanged = false;
		boolean removeChanged = false;
		Log.d("Merkzettel", "pendingItemsAdd before "
				+ pendingItemsAdd.toString());
		Log.d("Merkzettel", "pendingItemsRemove before "
				+ pendingItemsRemove.toString());
		for (int i = 0; i < pendingItemsAdd.length(); i++) {
			JSONObject objectJson = pendingItemsAdd.optJSONObject(i);
			if (objectJson != null
					&& objectJson.optInt("document") == itemJson
							.optInt("document")
					&& objectJson.optInt("page") == itemJson.optInt("page")
					&& objectJson.optInt("article") == itemJson
							.optInt("article")) {
				objectInAddIndex = i;
				break;
			}
		}
		for (int i = 0; i < pendingItemsRemove.length(); i++) {
			JSONObject objectJson = pendingItemsRemove.optJSONObject(i);
			if (objectJson != null
					&& objectJson.optInt("document") == itemJson
							.optInt("document")
					&& objectJson.optInt("page") == itemJson.optInt("page")
					&& objectJson.optInt("article") == itemJson
							.optInt("article")) {
				objectInRemoveIndex = i;
				break;
			}
		}
		Log.d("Merkzettel", "objectInAddIndex " + objectInAddIndex);
		Log.d("Merkzettel", "objectInRemoveIndex " + objectInRemoveIndex);
		try {
			if (add) {
				if (objectInAddIndex == -1) {
					pendingItemsAdd.put(itemJson);
					addChanged = true;
				}
				if (objectInRemoveIndex != -1) {
					// The slot is set to null instead of removed, so the indices found above stay
					// valid; the null entries are dropped when the arrays are copied for saving.
					pendingItemsRemove.put(objectInRemoveIndex, null);
					removeChanged = true;
				}
			} else {
				if (objectInRemoveIndex == -1) {
					pendingItemsRemove.put(itemJson);
					removeChanged = true;
				}
				if (objectInAddIndex != -1) {
					pendingItemsAdd.put(objectInAddIndex, null);
					addChanged = true;
				}
			}
		} catch (JSONException e) {
		}
		Log.d("Merkzettel", "addChanged " + addChanged);
		Log.d("Merkzettel", "removeChanged " + removeChanged);
		// Preferences are written only when one of the queues changed, and commit writes
		// synchronously.
		if ((addChanged) || (removeChanged)) {
			SharedPreferences preferences = appContext.getSharedPreferences(
					"Merkzettels", Context.MODE_PRIVATE
							| Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = preferences.edit();
			if (addChanged) {
				JSONArray itemsToAdd = new JSONArray();
				for (int i = 0; i < pendingItemsAdd.length(); i++) {
					JSONObject objectJson = pendingItemsAdd.optJSONObject(i);
					if (objectJson != null) {
						itemsToAdd.put(objectJson);
					}
				}
				String itemsToAddString = itemsToAdd.toString();
				Log.d("Merkzettel", "pendingItemsAdd itemsToAddString "
						+ itemsToAddString);
				editor.putString("itemsToAdd", itemsToAddString);
			}
			if (removeChanged) {
				JSONArray itemsToRemove = new JSONArray();
				for (int i = 0; i < pendingItemsRemove.length(); i++) {
					JSONObject objectJson = pendingItemsRemove.optJSONObject(i);
					if (objectJson != null) {
						itemsToRemove.put(objectJson);
					}
				}
				String itemsToRemoveString = itemsToRemove.toString();
				Log.d("Merkzettel", "pendingItemsRemove itemsToRemoveString "
						+ itemsToRemoveString);
				editor.putString("itemsToRemove", itemsToRemoveString);
			}
			editor.commit();
		}
		Log.d("Merkzettel", "pendingItemsAdd after "
				+ pendingItemsAdd.toString());
		Log.d("Merkzettel", "pendingItemsRemove after "
				+ pendingItemsRemove.toString());
	}

	/**
	 * onChanged passes the list of items deleted since the last call, and checkPendingItems passes
	 * null.
	 */
	private void runBookmarkTask(Collection<CacheItem> bookmarks) {
		RemoveBookmarksTask task = new RemoveBookmarksTask(this,
				bookmarks);
		// executeOnExecutor exists from API 11 onward; older versions fall back to execute().
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(executor);
		} else {
			task.execute();
		}
	}

	/**
	 * Article bookmarks are handed to ArticleManager.fetchUpdates. A page bookmark whose file is
	 * missing or empty is matched to a platform entry with the same document and page and article
	 * 0, and that entry's "thumb" URL is queued for ThumbnailTask. The map is keyed by URL, so two
	 * pages with the same thumbnail URL keep only the last one.
	 */
	private void syncBookmarks(Collection<CacheItem> items, boolean force) {
		List<Article> articleList = new ArrayList<Article>();
		List<CacheItem> pages = new ArrayList<CacheItem>();
		for (CacheItem item : items) {
			if (item instanceof ArticleBookmark) {
				articleList.add(((ArticleBookmark) item).article);
			} else {
				pages.add(item);
			}
		}
		if (articleList.size() > 0) {
			ArticleManager.getInstance().fetchUpdates(articleList, force);
		}
		if (pages.size() > 0) {
			Map<String, CacheItem> updateMap = new HashMap<String, CacheItem>();
			JSONArray platformItems = getPlatformItems();
			for (CacheItem page : pages) {
				File pageFile = page.getFile();
				if ((pageFile == null) || (!pageFile.exists())
						|| (pageFile.length() <= 0)) {
					int documentId = page.getSubId();
					int pageNumber = page.getPageNumber();
					for (int i = 0; i < platformItems.length(); i++) {
						JSONObject objectJson = platformItems.optJSONObject(i);
						if (objectJson != null) {
							int articleId = objectJson.optInt("article");
							int documentId2 = objectJson.optInt("document");
							int pageNumber2 = objectJson.optInt("page");
							if ((documentId2 == documentId)
									&& (articleId == 0)
									&& (pageNumber2 == pageNumber)) {
								String thumbUrl = objectJson.optString("thumb",
										null);
								if ((thumbUrl != null)
										&& (thumbUrl.length() > 0)) {
									updateMap.put(thumbUrl, page);
									break;
								}
							}
						}
					}
				}
			}
			if (updateMap.size() > 0) {
				ThumbnailTask task = new ThumbnailTask(this,
						updateMap.entrySet());
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(executor);
				} else {
					task.execute();
				}
			}
		}
	}

	/**
	 * Page bookmarks are written with article 0, and every triple comparison in this class relies
	 * on that value to tell pages from articles; the method returns null if a put throws.
	 */
	static JSONObject bookmarkToJson(CacheItem item) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("document", item.getSubId());
			resultJson.put("page", item.getPageNumber());
			if (item instanceof ArticleBookmark) {
				resultJson.put("article", ((ArticleBookmark) item).articleId);
			} else {
				resultJson.put("article", 0);
			}
		} catch (Throwable t) {
			resultJson = null;
		}
		return resultJson;
	}

	/**
	 * Keeps every non-null entry of items in order, then appends each entry of mergeItems whose
	 * triple is not in items. Triples are compared only against items, so a triple repeated within
	 * mergeItems is appended more than once.
	 */
	private static JSONArray mergeItems(JSONArray items, JSONArray mergeItems) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject itemJson = items.optJSONObject(i);
			if (itemJson != null) {
				result.put(itemJson);
			}
		}
		for (int i = 0; i < mergeItems.length(); i++) {
			JSONObject mergeItemJson = mergeItems.optJSONObject(i);
			if (mergeItemJson != null) {
				boolean itemContained = false;
				for (int j = 0; j < items.length(); j++) {
					JSONObject itemJson = items.optJSONObject(j);
					if (itemJson != null
							&& mergeItemJson.optInt("document") == itemJson
									.optInt("document")
							&& mergeItemJson.optInt("page") == itemJson
									.optInt("page")
							&& mergeItemJson.optInt("article") == itemJson
									.optInt("article")) {
						itemContained = true;
						break;
					}
				}
				if (!itemContained) {
					result.put(mergeItemJson);
				}
			}
		}
		return result;
	}

	/**
	 * For an article bookmark, the result is ensureContent(article, false), with any exception
	 * counted as not cached; for a page, the file must exist and be non-empty.
	 */
	private boolean isCached(CacheItem item, boolean force) {
		boolean result = false;
		if (item instanceof ArticleBookmark) {
			ArticleBookmark articleBookmark = (ArticleBookmark) item;
			try {
				result = ArticleManager.getInstance().ensureContent(
						articleBookmark.article, false);
			} catch (Throwable t) {
				result = false;
			}
		} else {
			File pageFile = item.getFile();
			result = (pageFile != null) && (pageFile.exists())
					&& (pageFile.length() != 0);
		}
		return result;
	}

	/**
	 * Checks only the keys of json1, so {a:1} against {a:1,b:2} gives true while the reverse gives
	 * false; two non-null empty objects compare as equal, and a null on either side gives false.
	 */
	static boolean jsonEquals(JSONObject json1, JSONObject json2) {
		if (json1 != null && json2 != null) {
			try {
				Iterator<String> it = json1.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value1 = json1.opt(key);
					Object value2 = json2.opt(key);
					if (value1 == null || value2 == null || !value1.equals(value2)) {
						return false;
					}
				}
				return true;
			} catch (Throwable t) {
			}
		}
		return false;
	}

	/**
	 * Returns null when the app, its state or the main JSON is missing, and also when the URL map
	 * has no "Bookmarks" entry.
	 */
	static String getBookmarksUrl() {
		return App.getInstance() != null
				&& App.getInstance().getState() != null
				&& App.getInstance().getState().getMainJson() != null
				? (String) App.getInstance().getState().getMainJson()
						.getUrls().get("Bookmarks") : null;
	}

	/**
	 * checkPendingItems passes null here when only queued adds are to be sent.
	 */
	private void startAddTask(CacheItem item) {
		AddBookmarksTask task = new AddBookmarksTask(this,
				item);
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(executor);
		} else {
			task.execute();
		}
	}

	/**
	 * The server list as last stored, with pending local adds merged in and pending removals taken
	 * out. A server list never stored counts as empty, so pending adds are still in.
	 */
	final synchronized JSONArray getPlatformItems() {
		JSONArray result = null;
		SharedPreferences preferences = appContext.getSharedPreferences(
				"Merkzettels", Context.MODE_PRIVATE
						| Context.MODE_MULTI_PROCESS);
		String pendingPlatformItems = preferences.getString("platformItems",
				"");
		if (pendingPlatformItems != null) {
			JSONArray platformItemsArray;
			try {
				platformItemsArray = new JSONArray(pendingPlatformItems);
			} catch (JSONException e) {
				platformItemsArray = new JSONArray();
			}
			JSONArray pendingItemsAdd = getItemsToAdd();
			JSONArray pendingItemsRemove = getItemsToRemove();
			// Merging happens before exclusion, so a triple in both queues ends up excluded; parse
			// errors in the stored list also leave it empty before the merge.
			platformItemsArray = mergeItems(platformItemsArray, pendingItemsAdd);
			platformItemsArray = excludeItems(platformItemsArray,
					pendingItemsRemove);
			result = platformItemsArray;
		} else {
			result = new JSONArray();
		}
		return result;
	}

	/**
	 * Each call parses a fresh array, so changes to the result are lost unless they are written
	 * back as updatePendingItems does; a missing or unparsable value gives an empty array.
	 */
	static synchronized JSONArray getItemsToAdd() {
		JSONArray result = null;
		SharedPreferences preferences = appContext.getSharedPreferences(
				"Merkzettels", Context.MODE_PRIVATE
						| Context.MODE_MULTI_PROCESS);
		String pendingItemsAdd = preferences.getString("itemsToAdd", null);
		if (pendingItemsAdd != null) {
			try {
				result = new JSONArray(pendingItemsAdd);
			} catch (JSONException e) {
				result = new JSONArray();
			}
		} else {
			result = new JSONArray();
		}
		return result;
	}

	/**
	 * Works like getItemsToAdd, but reads the "itemsToRemove" key.
	 */
	static synchronized JSONArray getItemsToRemove() {
		JSONArray result = null;
		SharedPreferences preferences = appContext.getSharedPreferences(
				"Merkzettels", Context.MODE_PRIVATE
						| Context.MODE_MULTI_PROCESS);
		String pendingItemsRemove = preferences.getString("itemsToRemove", null);
		if (pendingItemsRemove != null) {
			try {
				result = new JSONArray(pendingItemsRemove);
			} catch (JSONException e) {
				result = new JSONArray();
			}
		} else {
			result = new JSONArray();
		}
		return result;
	}

	/**
	 * Every item the base cache creates is queued as a pending add and sent at once.
	 */
	@Override
	public final CacheItem createItem(Bitmap bitmap, String name) {
		CacheItem item = super.createItem(bitmap, name);
		updatePendingItems(item, true);
		startAddTask(item);
		return item;
	}

	/**
	 * Works in two passes. It first drops matching article bookmarks from the document's PageGroup
	 * by article id and page, then removes them from items by also matching the document id and
	 * deletes them through deleteItem, which queues them for removal. It returns the first match
	 * found, or null. The onChanged call then sends the removals queued by deleteItem.
	 */
	public final CacheItem removeArticleBookmark(Article article) {
		ArticleBookmark result = null;
		if (this.items != null) {
			Integer key = article.getDocumentId();
			PageGroup group = this.groups.containsKey(key) ? this.groups
					.get(key) : null;
			if (group != null) {
				List<CacheItem> groupItems = group.getItems();
				for (Iterator<CacheItem> it = groupItems.iterator(); it
						.hasNext();) {
					CacheItem item = it.next();
					if (item instanceof ArticleBookmark) {
						ArticleBookmark bookmark = (ArticleBookmark) item;
						if ((bookmark.articleId == article.getArticleId())
								&& (bookmark.getPageNumber() == article
										.getPage())) {
							it.remove();
							if (result == null) {
								result = bookmark;
							}
						}
					}
				}
			}
			synchronized (this.items) {
				for (Iterator<CacheItem> it = items.iterator(); it.hasNext();) {
					CacheItem item = it.next();
					if (item instanceof ArticleBookmark) {
						ArticleBookmark bookmark = (ArticleBookmark) item;
						if ((bookmark.articleId == article.getArticleId())
								&& (bookmark.getPageNumber() == article
										.getPage())
								&& (bookmark.getSubId() == article
										.getDocumentId())) {
							it.remove();
							// The iterator has already removed the item, so deleteItem skips its
							// own removeItem but still deletes the file and queues the removal.
							deleteItem(bookmark);
							if (result == null) {
								result = bookmark;
							}
						}
					}
				}
			}
			onChanged();
		}
		return result;
	}

	/**
	 * The document's group is created and stored even if the file write fails, and the article
	 * JSON is cached either way. The file name uses issueDate in milliseconds without rounding.
	 */
	public final CacheItem addArticleBookmark(Article article, int groupId,
			Date issueDate) {
		ArticleBookmark result = null;
		if (this.items != null) {
			Integer key = article.getDocumentId();
			PageGroup group;
			if (this.groups.containsKey(key)) {
				group = this.groups.get(key);
			} else {
				group = new PageGroup(this, groupId, article.getDocumentId(),
						issueDate);
				this.groups.put(article.getDocumentId(), group);
			}
			String fileName = buildFileName(groupId, article.getDocumentId(),
					issueDate.getTime(), article.getPage(),
					article.getArticleId());
			File bookmarkFile = new File(this.directory, fileName);
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			try {
				fos = new FileOutputStream(bookmarkFile);
				dos = new DataOutputStream(fos);
				article.writeTo(dos);
			} catch (Throwable t) {
				bookmarkFile = null;
			} finally {
				try {
					fos.close();
					dos.close();
				} catch (Throwable t) {
				}
			}
			if (bookmarkFile != null) {
				result = new ArticleBookmark(bookmarkFile, this);
				group.addItem(result);
				synchronized (this.items) {
					// Inserting at index 0 puts the newest bookmark first.
					this.items.add(0, result);
				}
			}
			ArticleManager.getInstance().cacheArticleJson(article,
					article.toJson());
			onChanged();
			// Only a written bookmark is queued for the server.
			if (result != null) {
				updatePendingItems(result, true);
				startAddTask(result);
			}
		}
		return result;
	}

	/**
	 * A five-part name (see buildFileName) is checked against the file's content, and the result
	 * is an article bookmark when the file is exactly the article id or starts with 1 followed by
	 * that id. For example, ".a_10_0_1_2s" with content int 100 passes, since "2s" in base 36 is
	 * 100. An empty file makes readInt throw, so it falls through to the base loader like any
	 * other mismatch.
	 */
	@Override
	protected final CacheItem loadItem(File file) {
		boolean isBookmark = false;
		// substring(1) strips the leading dot that buildFileName adds.
		final String subName = file.getName().substring(1);
		final String[] split = subName.split("_");
		if (split != null && split.length == 5) {
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				final int articleId = Integer.parseInt(split[4],
						Character.MAX_RADIX);
				final int firstInt = dis.readInt();
				if (firstInt == articleId && dis.available() == 0) {
					isBookmark = true; // file holds only the article id
				} else if (firstInt == 1 && dis.readInt() == articleId) {
					isBookmark = true; // leading 1 followed by the article id
				}
			} catch (Throwable t) {
			} finally {
				try {
					fis.close();
					dis.close();
				} catch (Throwable t) {
				}
			}
		}
		return isBookmark ? new ArticleBookmark(file, this) : super
				.loadItem(file);
	}

	/**
	 * Registering the same listener twice keeps a single entry.
	 */
	public final synchronized void addListener(Refreshable listener) {
		synchronized (listeners) {
			listeners.put(listener, null);
		}
	}

	/**
	 * Reports success without removing any group or file.
	 */
	@Override
	public final boolean removeGroup(int id) {
		return true;
	}

	/**
	 * Only article bookmarks can match, so a page bookmark gives false; id is compared with the
	 * item's sub id, the value buildFileName stores as the document id.
	 */
	public final boolean hasBookmark(int id, int page, int articleId) {
		if (this.items != null) {
			synchronized (this.items) {
				for (CacheItem item : this.items) {
					if (item instanceof ArticleBookmark) {
						ArticleBookmark bookmark = (ArticleBookmark) item;
						if ((bookmark.getSubId() == id)
								&& (bookmark.getPageNumber() == page)
								&& (bookmark.articleId == articleId)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public final boolean deleteItem(CacheItem item) {
		// Every deletion is also queued as a pending remove and added to the next batch that
		// onChanged sends; the item leaves the list as well (callers iterating the list may have
		// taken it out already).
		boolean result = super.deleteItem(item);
		if (items.contains(item)) {
			removeItem(item);
		}
		updatePendingItems(item, false);
		pendingBookmarks.add(item);
		return result;
	}

	/**
	 * After the base load, each local item is looked up in getPlatformItems by its triple, with
	 * page bookmarks using article 0. An item that is missing is deleted, which queues its
	 * removal. An item that is present but has no content is passed to syncBookmarks. When no
	 * server list and no pending adds are stored, every local item counts as missing and is
	 * deleted.
	 */
	@Override
	public final boolean loadAll(InitResult result) {
		boolean success = super.loadAll(result);
		if (success) {
			// check all items
			JSONArray platformItems = getPlatformItems();
			List<CacheItem> cachedItems = new ArrayList<CacheItem>();
			List<CacheItem> removeItems = new ArrayList<CacheItem>();
			synchronized (this.items) {
				for (CacheItem item : this.items) {
					boolean itemContainedInPlatformItems = false;
					for (int i = 0; i < platformItems.length(); i++) {
						JSONObject objectJson = platformItems.optJSONObject(i);
						if (objectJson != null) {
							int articleId = objectJson.optInt("article");
							int pageNumber = objectJson.optInt("page");
							int documentId = objectJson.optInt("document");
							int articleId2 = 0;
							if (item instanceof ArticleBookmark) {
								ArticleBookmark articleBookmark = (ArticleBookmark) item;
								articleId2 = articleBookmark.articleId;
							}
							if ((documentId == item.getSubId())
									&& (articleId == articleId2)
									&& (pageNumber == item.getPageNumber())) {
								itemContainedInPlatformItems = true;
								if (!isCached(item, false)) {
									cachedItems.add(item);
								}
								break;
							}
						}
					}
					if (!itemContainedInPlatformItems) {
						removeItems.add(item);
					}
				}
			}
			// Deletion happens after the synchronized loop because deleteItem changes items, which
			// the loop was iterating.
			if (removeItems.size() > 0) {
				for (CacheItem item : removeItems) {
					deleteItem(item);
				}
				onChanged();
			}
			if (cachedItems.size() > 0) {
				syncBookmarks(cachedItems, false);
			}
		}
		Log.d("Merkzettel", "mBookmarks " + this.items.toString());
		return success;
	}

	/**
	 * Pending removes are sent at once through checkPendingItems; the items collected in
	 * pendingBookmarks wait for the next onChanged. The method returns true in every case.
	 */
	public final boolean removeBookmarks(List<CacheItem> bookmarks) {
		for (CacheItem item : bookmarks) {
			deleteItem(item);
		}
		checkPendingItems();
		return true;
	}

	/**
	 * The batch of deleted items is sent first. Then, for each product group and its direct
	 * subgroups, every issue whose id matches no bookmark's sub id is collected and removed from
	 * the issue list cache. For example, issues 1 and 2 with one bookmark of sub id 2 remove issue
	 * 1.
	 */
	@Override
	public final void onChanged() {
		super.onChanged();
		if (pendingBookmarks.size() > 0) {
			runBookmarkTask(pendingBookmarks);
			pendingBookmarks.clear();
		}
		if ((MOLApp.getInstance() != null)
				&& (MOLApp.getInstance().getState() != null)
				&& (MOLApp.getInstance().getState().getPlacesJson() != null)) {
			List<Issue> allBookmarks = new ArrayList<Issue>();
			IssueListCache issueListCache = MOLApp.getInstance()
					.getXmlFeatures();
			for (ProductGroup group : MOLApp.getInstance().getState()
					.getPlacesJson().getGroups()) {
				List<Issue> issues = issueListCache.getIssues(group);
				if (issues != null) {
					for (Issue issue : issues) {
						synchronized (this.items) {
							boolean contains = false;
							for (CacheItem item : this.items) {
								if (item.getSubId() == issue.getIssueId()) {
									contains = true;
								}
							}
							if (!contains) {
								allBookmarks.add(issue);
							}
						}
					}
				}
				if ((group.getSubGroups() != null)
						&& (group.getSubGroups().size() > 0)) {
					for (ProductGroup subGroup : group.getSubGroups()) {
						List<Issue> subIssues = issueListCache
								.getIssues(subGroup);
						if (subIssues != null) {
							for (Issue issue : subIssues) {
								synchronized (this.items) {
									boolean contains = false;
									for (CacheItem item : this.items) {
										if (item.getSubId() == issue
												.getIssueId()) {
											contains = true;
										}
									}
									if (!contains) {
										allBookmarks.add(issue);
									}
								}
							}
						}
					}
				}
			}
			if (allBookmarks.size() > 0) {
				Log.d("Merkzettel", "itemsToRemove from HR "
						+ allBookmarks.toString());
				issueListCache.removeIssues(allBookmarks);
			}
		}
	}

	/**
	 * An add task and a remove task can both start in one call; the update task starts only when
	 * both queues are empty and no update task is set. For example, 0 adds and 2 removes start
	 * only the remove task.
	 */
	public final void checkPendingItems() {
		JSONArray pendingItemsAdd = getItemsToAdd();
		JSONArray pendingItemsRemove = getItemsToRemove();
		boolean performCheck = false;
		Log.d("Merkzettel", "checkPendingItemsOrUpdate "
				+ pendingItemsAdd.toString() + " "
				+ pendingItemsRemove.toString());
		if (pendingItemsAdd.length() > 0) {
			performCheck = true;
			Log.d("Merkzettel", "performAddMerkzettels");
			startAddTask(null);
		}
		if (pendingItemsRemove.length() > 0) {
			performCheck = true;
			Log.d("Merkzettel", "performRemoveMerkzettels");
			runBookmarkTask(null);
		}
		if (!performCheck && syncTask == null) {
			syncTask = new UpdateBookmarksTask(this, (byte) 0);
			if (Build.VERSION.SDK_INT >= 11) {
				syncTask.executeOnExecutor(executor);
			} else {
				syncTask.execute();
			}
		}
	}

}
