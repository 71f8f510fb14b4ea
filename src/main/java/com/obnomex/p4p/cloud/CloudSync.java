/*
 * Tracks, per issue, the last page read and the set of pages held locally, mirrored to the JSON
 * file {"lastRead":{issue:page},"pages":{issue:[pages]}}. One lazily created instance serves every
 * caller. start or getInstance creates it, which loads the file; flush writes the maps back; reset
 * empties both maps and deletes the file. The static instance and running flag are guarded by the
 * class lock, the maps by the instance lock. Changes stay in memory until flush.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The reading state of cloud mode: the last page read and the pages held for each issue. It is
 * kept in the file ".cloud/state.json" of the app's external files; start() loads it, flush()
 * writes it, reset() (another user) drops it.
 */
public final class CloudSync {

	private static CloudSync instance = null;
	/**
	 * Only a flag: start and restartSync set it, reset clears it, and isRunning reports it.
	 */
	private static boolean running = false;

	private final File file;
	private final HashMap<Integer, Integer> lastPages = new HashMap<Integer, Integer>();
	private final HashMap<Integer, HashSet<Integer>> pages = new HashMap<Integer, HashSet<Integer>>();

	private CloudSync(File file) {
		this.file = file;
		// Loading in the constructor fills the maps before the instance is handed out.
		load();
	}

	/**
	 * @return the state file of cloud mode
	 */
	static File stateFile() {
		File dir = new File(App.getInstance().getExternalDir(), ".cloud");
		// Created on every call, so both readers and writers find the parent directory; the result
		// of mkdirs is not checked.
		dir.mkdirs();
		return new File(dir, "state.json");
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	public static synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Loads the state and starts the sync.
	 */
	public static synchronized void start() {
		if (instance == null) {
			instance = new CloudSync(stateFile());
		}
		running = true;
	}

	/**
	 * Drops the state, e.g. after the user changed; the next start begins empty.
	 */
	public static synchronized void reset() {
		if (instance != null) {
			// With an instance, its maps are emptied and its file deleted, and the same object
			// keeps serving later calls.
			instance.clear();
		} else {
			// Without an instance, only the file exists to drop; deleting it stops a later
			// getInstance from loading the previous user's state.
			stateFile().delete();
		}
		running = false;
	}

	/**
	 * @return the state, loaded on first use
	 */
	public static synchronized CloudSync getInstance() {
		if (instance == null) {
			instance = new CloudSync(stateFile());
		}
		return instance;
	}

	/**
	 * Writes the state and reloads it, after the app came back to the front.
	 */
	public void restartSync() {
		// Order matters: flush runs first so changes made in memory survive, because load clears
		// both maps before it reads the file back.
		flush();
		load();
		// running is static, so it takes the class lock rather than the instance lock that the
		// other methods use.
		synchronized (CloudSync.class) {
			running = true;
		}
	}

	public synchronized void setLastReadPage(int issueId, int page) {
		lastPages.put(issueId, page);
	}

	/**
	 * @return the last page read of the issue, -1 if none
	 */
	public synchronized int getLastReadPage(int issueId) {
		Integer page = lastPages.get(issueId);
		return page == null ? -1 : page;
	}

	public synchronized void downloadPage(int issueId, int page) {
		HashSet<Integer> held = pages.get(issueId);
		if (held == null) {
			held = new HashSet<Integer>();
			pages.put(issueId, held);
		}
		// Held pages form a set, so downloading the same page twice keeps a single entry.
		held.add(page);
	}

	public synchronized void deletePage(int issueId, int page) {
		HashSet<Integer> held = pages.get(issueId);
		if (held != null) {
			// Removing a page that was never held, or from an unknown issue, does nothing; an
			// emptied set stays in the map and is written as an empty array.
			held.remove(page);
		}
	}

	public synchronized boolean isPageAvailable(int issueId, int page) {
		HashSet<Integer> held = pages.get(issueId);
		return held != null && held.contains(page);
	}

	private synchronized void clear() {
		lastPages.clear();
		pages.clear();
		file.delete();
	}

	private synchronized void load() {
		lastPages.clear();
		pages.clear();
		JSONObject json = readState(file);
		if (json == null) {
			return;
		}
		// Parsing stops at the first bad entry, and whatever was read before it stays in the maps.
		try {
			JSONObject last = json.optJSONObject("lastRead");
			if (last != null) {
				JSONArray names = last.names();
				for (int i = 0; names != null && i < names.length(); i++) {
					String key = names.getString(i);
					lastPages.put(Integer.parseInt(key), last.getInt(key));
				}
			}
			JSONObject held = json.optJSONObject("pages");
			if (held != null) {
				JSONArray names = held.names();
				for (int i = 0; names != null && i < names.length(); i++) {
					String key = names.getString(i);
					JSONArray list = held.getJSONArray(key);
					HashSet<Integer> set = new HashSet<Integer>();
					for (int k = 0; k < list.length(); k++) {
						set.add(list.getInt(k));
					}
					pages.put(Integer.parseInt(key), set);
				}
			}
		} catch (Throwable e) {
			Log.e("CloudSync", "state not readable", e);
		}
	}

	/**
	 * Writes the state file.
	 * @return true if written
	 */
	public synchronized boolean flush() {
		try {
			JSONObject last = new JSONObject();
			for (Integer issue : lastPages.keySet()) {
				last.put(issue.toString(), lastPages.get(issue));
			}
			JSONObject held = new JSONObject();
			for (Integer issue : pages.keySet()) {
				JSONArray list = new JSONArray();
				for (Integer page : pages.get(issue)) {
					list.put(page);
				}
				held.put(issue.toString(), list);
			}
			JSONObject json = new JSONObject();
			json.put("lastRead", last);
			json.put("pages", held);
			// The whole file is overwritten each time, as one compact UTF-8 JSON text.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (Throwable e) {
			Log.e("CloudSync", "state not written", e);
			return false;
		}
	}

	/**
	 * @return the state file's JSON, or null if there is none
	 */
	static JSONObject readState(File file) {
		// A missing file is the normal empty start and is not logged; an unreadable file is logged
		// and also gives null.
		if (!file.exists()) {
			return null;
		}
		try {
			return new JSONObject(FileUtil.readText(file));
		} catch (Throwable e) {
			Log.e("CloudSync", "state not readable", e);
			return null;
		}
	}
}
