/*
 * Single shared manager, created by init with a directory and null before that. It keeps the ids
 * of read articles in memory and in ".artread", caches article JSON in files named ".article" plus
 * article id, ".", document id, caches loaded page repositories per issue id, and informs weakly
 * held listeners when read state changes. ensureContent is the main path for text: cached JSON,
 * then the issue's pages, then matching articles in ThemeManager's themes, and only then a network
 * ArticleUpdateTask. Read-state methods lock the manager, and the listener map has its own lock.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.media.DirectoryProvider;
import com.obnomex.p4p.media.PageRepository;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ArticleManager {
	
	private static ArticleManager instance = null;
	
	private List<Integer> readIds;
	private File directory;
	private SparseArray<Date> issueDates;
	/**
	 * Keyed by issue id and never emptied; only successful loads are stored, so failures are
	 * retried.
	 */
	private SparseArray<PageRepository> pageListCache;
	
	/**
	 * Used as a weak set in which only keys matter, so listeners no longer referenced elsewhere
	 * drop out; package-visible because ArticleUpdateTask locks and reads it.
	 */
	WeakHashMap<ArticleReadListener, Void> articleReadListeners;
	
	public static ArticleManager getInstance() {
		return instance;
	}

	private ArticleManager(File directory) {
		this.directory = directory;
		readIds = new ArrayList<Integer>();
		issueDates = new SparseArray<Date>();
		pageListCache = new SparseArray<PageRepository>();
		articleReadListeners = new WeakHashMap<ArticleReadListener, Void>();
		loadReadIds();
	}

	/**
	 * Creates the manager once; its files (".artread", cached articles) live in the directory.
	 */
	public static synchronized ArticleManager init(File directory) {
		if (instance == null) {
			instance = new ArticleManager(directory);
		}
		return instance;
	}

	/**
	 * Reads ".artread" as saveReadIds writes it; a missing or broken file leaves the list empty.
	 */
	private void loadReadIds() {
		DataInputStream stream = null;
		try {
			File file = new File(directory, ".artread");
			if (file.exists()) {
				stream = new DataInputStream(new FileInputStream(file));
				int count = stream.readInt();
				for (int i = 0; i < count; i++) {
					readIds.add(stream.readInt());
				}
			}
		}
		catch (final Throwable thr) {
		}
		try {
			stream.close();
		}
		catch (Throwable thr) {
		}
	}

	/**
	 * Rewrites the whole file as a count followed by each id; ids 12 and 40 give the ints 2, 12,
	 * 40, twelve bytes.
	 */
	private synchronized void saveReadIds() {
		DataOutputStream stream = null;
		FileOutputStream fos = null;
		try {
			File file = new File(directory, ".artread");
			fos = new FileOutputStream(file, false);
			stream = new DataOutputStream(fos);
			stream.writeInt(readIds.size());
			for (int i = 0; i < readIds.size(); i++) {
				stream.writeInt(readIds.get(i));
			}
		}
		catch (final Throwable thr) {
		}
		try {
			fos.close();
			stream.close();
		}
		catch (Throwable thr) {
		}
	}

	/**
	 * Each entry uses the layout Article's stream constructor reads, preceded by a count, and a
	 * null list writes count 0. Returns the file, or null if anything throws.
	 */
	public final File saveArticleList(List<Article> list, String fileName) {
		DataOutputStream stream = null;
		FileOutputStream fos = null;
		try {
			File file = new File(directory, fileName);
			fos = new FileOutputStream(file, false);
			stream = new DataOutputStream(fos);
			
			if (list != null) {
				stream.writeInt(list.size());
				for (int i = 0; i < list.size(); i++) {
					list.get(i).writeTo(stream);
				}
			}
			else {
				stream.writeInt(0);
			}
			
			return file;
		}
		catch (final Throwable thr) {
			return null;
		}
		finally {
			try {
				fos.close();
				stream.close();
			}
			catch (Throwable thr) {
			}
		}
	}

	/**
	 * Copies the listeners first so that a callback adding a listener, which re-enters this lock
	 * on the same thread, does not change the map during iteration.
	 */
	private void notifyArticleRead(Article article) {
		Log.d("ArticleManager", "notifyArticlesReadListeners " + article.getTitle());
		
		synchronized (articleReadListeners) {
			List<ArticleReadListener> list = new ArrayList<ArticleReadListener>();
			for (final ArticleReadListener list1 : articleReadListeners.keySet()) {
				list.add(list1);
			}
			
			for (final ArticleReadListener list1 : list) {
				list1.onArticleRead(article);
			}
		}
	}
	
	public final Date getSectionDate(Theme section) {
		return section != null ? issueDates.get(section.getId()) : null;
	}
	
	/**
	 * The issue's pages are only loaded when createDownload(issue).getState() returns 3; otherwise
	 * null is returned and nothing is cached.
	 */
	public final PageRepository getPageList(Issue issue) {
	  if (issue != null) {
  		Integer instId = issue.getIssueId();
  		if (pageListCache.get(instId) != null) {
  			return pageListCache.get(instId);
  		}

  		if (App.getInstance().createDownload(issue).getState() == 3) {
  		    final PageRepository pl = DirectoryProvider.getInstance().loadPages(issue);
  		    if (pl != null) {
  		      pageListCache.put(instId, pl);
  		      return pl;
  		    }
  		}
	  }
		return null;
	}
	
	/**
	 * The file holds a single writeUTF string written by cacheArticleJson; a missing or unparsable
	 * file returns null.
	 */
	private JSONObject loadCachedJson(Article article) {
		JSONObject result = null;
		if (article != null) {
			DataInputStream stream = null;
			FileInputStream fis = null;
			try {
				String fileName = ".article" + article.getArticleId() + "." + article.getDocumentId(); 
				File file = new File(directory, fileName);
				if (file.exists()) {
					fis = new FileInputStream(file);
					stream = new DataInputStream(fis);
					String artId = stream.readUTF();
					result = new JSONObject(artId);
				}
			}
			catch (Throwable thr) {
			}
			
			try {
				fis.close();
				stream.close();
			}
			catch (Throwable thr) {
			}
		}
		return result;
	}

	/**
	 * Overwrites any earlier file; writeUTF allows at most 65535 encoded bytes, and larger JSON
	 * makes the write throw, which is ignored.
	 */
	public final void cacheArticleJson(Article article, JSONObject json) {
		DataOutputStream stream = null;
		FileOutputStream fos = null;
		if (article != null && json != null) {
			try {
				String fileName = ".article" + article.getArticleId() + "." + article.getDocumentId(); 
				File file = new File(directory, fileName);
				fos = new FileOutputStream(file, false);
				stream = new DataOutputStream(fos);
				stream.writeUTF(json.toString());
			}
			catch (Throwable thr) {
			}
			
			try {
				fos.close();
				stream.close();
			}
			catch (Throwable thr) {
			}
		}
	}
	
	public final synchronized void addReadListener(ArticleReadListener articlesReadListener) {
		synchronized (articleReadListeners) {
			articleReadListeners.put(articlesReadListener, null);	
		}
	}

	/**
	 * On API 11 and later, hasProgress picks the shared thread pool so the task can run beside
	 * others; otherwise execute() is used, which runs tasks serially from API 11 on.
	 */
	public final void fetchUpdates(final List<Article> articles, boolean hasProgress) {
		ArticleUpdateTask task = new ArticleUpdateTask(this, articles);
		if (Build.VERSION.SDK_INT >= 11 && hasProgress) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
	}

	public final synchronized boolean isReadId(int id) {
		return id >= 0 && readIds.contains(id);
	}
	
	public final synchronized boolean isRead(Article article) {
		return article != null && article.getArticleId() >= 0 && readIds.contains(article.getArticleId());
	}

	/**
	 * Returns true when the article has text without a network request. An article whose issue
	 * does not resolve skips the local sources and goes straight to the fetch; a fetch starts only
	 * when doFetchUpdates is set, and false is still returned because the update arrives later.
	 */
	public final boolean ensureContent(final Article article, boolean doFetchUpdates) {

		boolean needFetchUpdate = true;
		if (article != null) {
			if (article.getIssue() != null) {
				needFetchUpdate = false;
				if (!article.hasText()) {
					JSONObject json = loadCachedJson(article);
					if (json != null) {
						article.setContent(json);
					}
					
					if (!article.hasText() && App.getInstance() != null && App.getInstance().getState() != null&& App.getInstance().getState().getPlacesJson() != null) {
						Issue issue = App.getInstance().getState().getPlacesJson().getDocumentById(article.getDocumentId());
						
						article.fillFromPages(getInstance().getPageList(issue));
					}
					
					if (!article.hasText()) {
						needFetchUpdate = true;
						
						int artId = article.getArticleId();
						int page = article.getPage();
						int docId = article.getDocumentId();
						json = null;
						// Copies the first themed article with the same id, page and document
						// through toJson, whose wrapper shape setContent unwraps.
						if (ThemeManager.getInstance() != null && ThemeManager.getInstance().getThemes() != null) {
  						search:
  						for (Theme sectionName : ThemeManager.getInstance().getThemes()) {
  							for (Article artt : sectionName.getArticles()) {
  								if (artt.getArticleId() == artId && artt.getPage() == page && artt.getDocumentId() == docId) {
  									json = artt.toJson();
  									break search;
  								}
  							}
  						}
						}
						
						if (json != null) {
							article.setContent(json);
						}
						
						needFetchUpdate = !article.hasText();
					} 
				}
			}
			
			if (needFetchUpdate) {
				if (doFetchUpdates) {
					List<Article> taskList = new ArrayList<Article>();
					taskList.add(article);
					fetchUpdates(taskList, doFetchUpdates);
				}
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Empties and saves the list without notifying listeners.
	 */
	public final synchronized void clearReadIds() {
		readIds.clear();
		saveReadIds();
	}

	/**
	 * Negative ids are ignored and an id is stored once; listeners run while the manager lock is
	 * held.
	 */
	public final synchronized void markRead(final Article article) {
		if (article.getArticleId() >= 0) {
			Integer artId = article.getArticleId();
			if (!readIds.contains(artId)) {
				readIds.add(artId);
				saveReadIds();
				notifyArticleRead(article);
			}
		}
	}
	
	public final synchronized void markUnread(final Article article) {
		if (article.getArticleId() >= 0) {
			// artId is an Integer, so remove takes out that value rather than the element at that
			// index.
			Integer artId = article.getArticleId();
			if (readIds.contains(artId)) {
				readIds.remove(artId);
				saveReadIds();
				notifyArticleRead(article);
			}
		}
	}

	public final void deleteCachedArticle(Article article) {
		if (article != null) {
			try {
				String fileName = ".article" + article.getArticleId() + "." + article.getDocumentId();
				new File(directory, fileName).delete();
			}
			catch (Throwable thr) {
			}
		}
	}
}
