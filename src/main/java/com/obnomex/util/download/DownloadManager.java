/*
 * A process-wide singleton that owns every DownloadItem, keyed in a LinkedHashMap, and acts as a
 * small scheduler. tryStart gives an item one of two slots or queues it; removeTask frees the slot
 * when a task ends and starts the next queued task. Finished downloads are remembered in
 * SharedPreferences as done_ plus the key, holding the version, and the constructor turns these
 * back into items so they survive restarts. init must run before getInstance or isStorageAvailable
 * return anything useful.
 */
package com.obnomex.util.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the download items by key, one folder each under ".zips" in the given directory, and runs at
 * most {@link #MAX_ACTIVE} queued downloads at a time; the rest wait in order.
 */
public final class DownloadManager {

	public static boolean debugEnabled = false;

	/** Runs the download tasks. */
	public static Executor executor = Executors.newCachedThreadPool();

	private static final int MAX_ACTIVE = 2;
	private static final String PREFS = "DownloadManager";
	private static final String DONE_PREFIX = "done_";

	private static DownloadManager instance;
	private static File baseDir;
	/**
	 * Static but set by the constructor, so it always follows the last instance made by init.
	 */
	private static File rootDir;

	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * Insertion order is kept, so getItems lists the items restored from preferences first and
	 * then the rest in creation order.
	 */
	private final Map<String, DownloadItem> items = new LinkedHashMap<String, DownloadItem>();
	private final List<DownloadItem> active = new ArrayList<DownloadItem>();
	/**
	 * A first-in, first-out queue of items that asked to start while both slots were taken.
	 */
	private final LinkedList<DownloadItem> waiting = new LinkedList<DownloadItem>();

	private DownloadManager(Context context, File dir) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		rootDir = new File(dir, ".zips");
		// the finished downloads of earlier runs
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			// Entries with other prefixes, or with values that are not strings, are skipped.
			if (e.getKey().startsWith(DONE_PREFIX) && e.getValue() instanceof String) {
				String key = e.getKey().substring(DONE_PREFIX.length());
				DownloadItem item = new DownloadItem(this, key, new File(rootDir, key));
				// With no URLs and a size of 0, update only sets the version and marks the item
				// done if its folder exists.
				item.update(null, (String) e.getValue(), 0);
				items.put(key, item);
			}
		}
	}

	/** Sets up the manager with the directory the downloads go to. */
	public static synchronized void init(Context context, File dir) {
		// A second call with the same directory keeps the existing instance and its items. A
		// different directory replaces the instance, leaving the old items and queues behind. Only
		// the application context is kept.
		if (instance == null || !dir.equals(baseDir)) {
			baseDir = dir;
			instance = new DownloadManager(context.getApplicationContext(), dir);
		}
	}

	public static DownloadManager getInstance() {
		// Null until init has run.
		return instance;
	}

	/** True when the download directory exists or can be made. */
	public static boolean isStorageAvailable() {
		File dir = rootDir;
		// Before init, rootDir is null and this returns false. Otherwise the folder is made if
		// needed and must be writable.
		return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	/** Deletes the folder and all it holds. */
	public static boolean cleanupDirectory(File dir) {
		return FileUtil.deleteRecursively(dir, true);
	}

	public final synchronized DownloadItem[] getItems() {
		return items.values().toArray(new DownloadItem[items.size()]);
	}

	/** The item of the key, made on first use; the URL, version and size are updated. */
	public final DownloadItem createItem(String key, String url, String versionKey, int size) {
		return createMirroredItem(key, new String[] {url}, versionKey, size);
	}

	/** Like createItem, with URLs that are tried in turn. */
	public final synchronized DownloadItem createMirroredItem(String key, String[] urls, String versionKey, int size) {
		// An existing item is reused, so repeated calls for one key share one item and its task.
		DownloadItem item = items.get(key);
		if (item == null) {
			item = new DownloadItem(this, key, new File(rootDir, key));
			items.put(key, item);
		}
		item.update(urls, versionKey, size);
		return item;
	}

	final synchronized void removeItem(DownloadItem item) {
		items.remove(item.getKey());
		// The item stays in active if it is there; only removeTask takes it out.
		waiting.remove(item);
	}

	final String getDoneVersion(String key) {
		return prefs.getString(DONE_PREFIX + key, null);
	}

	final void setDoneVersion(String key, String versionKey) {
		if (versionKey == null) {
			// commit writes synchronously, so the record is stored before setStatus returns.
			prefs.edit().remove(DONE_PREFIX + key).commit();
		} else {
			prefs.edit().putString(DONE_PREFIX + key, versionKey).commit();
		}
	}

	public final boolean hasNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A null service or no active network counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Takes a free slot for the item: 0 when it may start now, 1 when it has to wait (it is
	 * started when a slot frees).
	 */
	public final synchronized int tryStart(DownloadItem item) {
		// An item that already holds a slot may start again without taking a second one.
		if (active.contains(item)) return 0;
		if (active.size() < MAX_ACTIVE) {
			// Leaving the queue here keeps an item from being both waiting and active.
			waiting.remove(item);
			active.add(item);
			return 0;
		}
		// An item is queued once only. For example, with A and B active, C asking twice is queued
		// once and gets 1 both times.
		if (!waiting.contains(item)) waiting.add(item);
		return 1;
	}

	/** Counts a download that was started directly, outside the queue. */
	public final synchronized void markActive(DownloadItem item) {
		// This bypasses the limit, so active can hold more than MAX_ACTIVE items.
		waiting.remove(item);
		if (!active.contains(item)) active.add(item);
	}

	/** Called when a task has ended: frees its slot and starts the next waiting download. */
	public final void removeTask(DownloadTask task) {
		DownloadItem next = null;
		synchronized (this) {
			// Frees the item's slot and queue place before taskDone resets a status that never
			// reached done.
			DownloadItem item = task.getItem();
			active.remove(item);
			waiting.remove(item);
			item.taskDone(task);
			// Pops queued items in order and drops any that no longer have a task, stopping at one
			// with a task or when the slots are full. The item found is off the queue but not yet
			// in active.
			while (next == null && !waiting.isEmpty() && active.size() < MAX_ACTIVE) {
				next = waiting.removeFirst();
				if (next.getTask() == null) next = null;
			}
		}
		// start is called after the lock is released, so the task starts without this manager's
		// monitor held.
		if (next != null) {
			next.getTask().start();
		}
	}
}
