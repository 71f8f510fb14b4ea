/*
 * Holds one download's state for DownloadManager: the URL list with a chosen mirror, the size, the
 * version key, the status and at most one ZipDownloadTask. Status changes are mirrored into the
 * manager's preferences. setStatus(3) records the current version as done and setStatus(0) erases
 * it, which lets update mark an item done again at start-up if its folder still exists. The
 * manager calls taskDone when a task ends. reset removes the files; delete also drops the item
 * from the manager and posts events under its key.
 */
package com.obnomex.util.download;

import com.obnomex.events.Events;

import java.io.File;

/**
 * One downloadable archive (an issue or its preview) and the folder it is unpacked into. The
 * status is 0 none, 1 running, 2 queued, 3 done; "done" is kept across starts together with the
 * version key it was downloaded for.
 */
public final class DownloadItem {

	private static final String EVENT_PREFIX = "evDownload_";

	private final DownloadManager manager;
	private final String key;
	private String[] urls;
	private int urlIndex = 0;
	private String versionKey;
	private long totalSize;
	private int status = 0;
	private ZipDownloadTask task;

	/** The folder the archive is downloaded to and unpacked into. */
	public final File targetDir;

	DownloadItem(DownloadManager manager, String key, File targetDir) {
		this.manager = manager;
		this.key = key;
		this.targetDir = targetDir;
	}

	/** The event posted on every change of the item with this key. */
	public static String eventKey(String key) {
		return EVENT_PREFIX + key;
	}

	/** The event key of the item of an issue id; the same as {@link #eventKey(String)} of its key. */
	public static String formatId(int id) {
		// For example, id 12 gives "evDownload_12".
		return eventKey(Integer.toString(id));
	}

	/**
	 * Takes new URLs, size and version; a completed download of another version stays done until
	 * it is reset (the app offers the update of a changed issue that is done: update or open).
	 */
	final synchronized void update(String[] urls, String versionKey, long size) {
		this.urls = urls;
		// The mirror index is kept while it is valid for the new list; otherwise it falls back to
		// 0, as when index 2 meets a new list of two URLs.
		if (urls == null || urlIndex >= urls.length) urlIndex = 0;
		this.totalSize = size;
		// A null version never clears the version already held.
		if (versionKey != null && !versionKey.equals(this.versionKey)) {
			this.versionKey = versionKey;
		}
		// Only an item with no status yet is marked done, and only if its folder still exists;
		// running or queued items are left alone.
		if (status == 0 && manager.getDoneVersion(key) != null && targetDir.isDirectory()) {
			status = 3;
		}
	}

	public final String getKey() {
		return key;
	}

	/** The issue id the key starts with, or 0. */
	public final int getIssueId() {
		try {
			int dot = key.indexOf('.');
			// Takes the part before the first dot; for example, key 12.preview gives 12. A key
			// that is not a number gives 0.
			return Integer.parseInt(dot < 0 ? key : key.substring(0, dot));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public final synchronized int getState() {
		return status;
	}

	public final synchronized void setStatus(int status) {
		this.status = status;
		// Only 3 and 0 touch the preferences; the running and queued states are never persisted.
		if (status == 3) {
			manager.setDoneVersion(key, versionKey);
		} else if (status == 0) {
			manager.setDoneVersion(key, null);
		}
	}

	/** The URL in use: the first one, or the mirror last chosen with {@link #setUrlIndex(int)}. */
	public final synchronized String getUrl() {
		// urlIndex is kept in range by update and setUrlIndex.
		return urls == null || urls.length == 0 ? null : urls[urlIndex];
	}

	public final synchronized String[] getUrls() {
		return urls;
	}

	public final synchronized void setUrlIndex(int index) {
		// An index out of range is ignored.
		if (urls != null && index >= 0 && index < urls.length) urlIndex = index;
	}

	/** The name of the archive, taken from the first URL. */
	public final synchronized String getFileName() {
		// Without URLs, the key itself is used as the text to cut.
		String url = urls == null || urls.length == 0 ? key : urls[0];
		int q = url.indexOf('?');
		if (q >= 0) url = url.substring(0, q);
		// The query is removed first, then the text after the last slash is taken. For example, a
		// URL ending in /b.zip?t=1 gives b.zip; with no slash, the whole text is kept.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public final String getLocalPath() {
		return targetDir.getAbsolutePath();
	}

	/** The downloaded archive inside the target folder. */
	public final File getFile() {
		return new File(targetDir, getFileName());
	}

	/** The split document the reader opens: the folder holding PagesMap.json and the page parts. */
	public final File getPagesMap() {
		return targetDir;
	}

	/** The unpacked files; empty when nothing is there. */
	public final File[] listFiles() {
		File[] files = targetDir.listFiles();
		// File.listFiles returns null for a missing folder or an I/O error, so callers always get
		// an array.
		return files == null ? new File[0] : files;
	}

	/** The size given by the server list, or 0 if unknown. */
	public final synchronized long getTotalSize() {
		return totalSize;
	}

	/** How far an earlier partial download got, on a scale of max. */
	public final int getProgressAt(int max) {
		long size = getTotalSize();
		long done = getFile().length();
		// With nothing on disk or no known size, the result is 0.
		if (size <= 0 || done <= 0) return 0;
		// The downloaded length is capped at the total, and the product is in long. For example,
		// 500 of 2000 bytes with max 1000 gives 250, and 2500 of 2000 gives 1000.
		return (int) (Math.min(done, size) * max / size);
	}

	/** Makes sure the target folder exists before the download writes into it. */
	public final void prepare() {
		if (!targetDir.isDirectory()) {
			targetDir.mkdirs();
		}
	}

	/** The current task, or null. */
	public final synchronized DownloadTask getTask() {
		return task;
	}

	/** The current task; with create, a new one is made when there is none (queued). */
	public final synchronized DownloadTask getTask(boolean create) {
		if (task == null && create) {
			// Created lazily; the item keeps this one task until taskDone clears it.
			task = new ZipDownloadTask(manager, this, true);
		}
		return task;
	}

	/** The task has ended: a download that did not finish is no longer running. */
	final synchronized void taskDone(DownloadTask t) {
		// Clears the field only if it still holds this task, so a newer task set in the meantime
		// survives.
		if (task == t) task = null;
		// A running or queued item goes back to 0, which also erases its done record; a done item
		// stays done.
		if (status == 1 || status == 2) setStatus(0);
	}

	/** Starts (or queues) the download of this item. */
	public final boolean start() {
		return getTask(true).start();
	}

	/** Removes the downloaded and unpacked files; the item is not done any more. */
	public final void reset() {
		// The files go first, then setStatus(0) erases the done record.
		DownloadManager.cleanupDirectory(targetDir);
		setStatus(0);
	}

	/** Removes the files and forgets the item. */
	public final void delete() {
		reset();
		manager.removeItem(this);
		// Posted after removal, so listeners of the item's key and of evZipDirRemoved find it
		// already gone from the manager.
		Events.post(eventKey(key), this);
		Events.post("evZipDirRemoved", this);
	}

	@Override
	public final String toString() {
		return "DownloadItem(" + key + ", status " + status + ")";
	}
}
