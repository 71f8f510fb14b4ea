/*
 * Keeps a static map from issue to last page read. load fills it from CloudSync's state file and
 * then overlays the live CloudSync values when that instance exists. pageFor prefers the live
 * value and falls back to the map. All access is synchronized on the class.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The last pages read in cloud mode, as CloudSync saved them.
 */
public final class CloudPageIndex {

	private static final HashMap<Integer, Integer> lastPages = new HashMap<Integer, Integer>();

	private CloudPageIndex() {
	}

	/**
	 * Reads the saved state; pages set since the last flush come from the running sync.
	 */
	public static synchronized void load() {
		lastPages.clear();
		JSONObject json = CloudSync.readState(CloudSync.stateFile());
		JSONObject last = json == null ? null : json.optJSONObject("lastRead");
		if (last != null) {
			java.util.Iterator<String> keys = last.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Keys are issue ids as text; a value that is not a number becomes -1.
				lastPages.put(Integer.parseInt(key), last.optInt(key, -1));
			}
		}
		if (CloudSync.isInitialized()) {
			// Loops over a copy of the keys so the map can be written inside the loop; only issues
			// already found in the file are refreshed.
			for (Integer issue : lastPages.keySet().toArray(new Integer[0])) {
				lastPages.put(issue, CloudSync.getInstance().getLastReadPage(issue));
			}
		}
	}

	/**
	 * @return the last page read of the issue, -1 if none
	 */
	public static synchronized int pageFor(int issueId) {
		if (CloudSync.isInitialized() && CloudSync.getInstance().getLastReadPage(issueId) >= 0) {
			return CloudSync.getInstance().getLastReadPage(issueId);
		}
		Integer page = lastPages.get(issueId);
		return page == null ? -1 : page;
	}
}
