/*
 * Keeps a list of IssueEntry records plus indexes by id and by name. It is filled from JSON array
 * text or from a binary stream, and written back as schema 1, a count, then each entry. Both
 * loaders add each entry to all three collections in the same step.
 */
package com.obnomex.p4p.billing;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class IssueList implements CacheEntry {

	private List<IssueEntry> issues = new ArrayList();
	private SparseArray<IssueEntry> issuesById = new SparseArray<IssueEntry>();
	private HashMap<String, IssueEntry> issuesByName = new HashMap();
	
	public static IssueList fromJson(String jsonString) throws JSONException {
		IssueList list = new IssueList();
		JSONArray jsonArray = new JSONArray(jsonString);
		
		for (int i = 0; i < jsonArray.length(); i++) {
			IssueEntry entry = new IssueEntry(jsonArray.getJSONObject(i));
			
			list.issues.add(entry);
			list.issuesById.put(entry.getId(), entry);
			// A duplicate id or name replaces the earlier index entry, while the list keeps both.
			list.issuesByName.put(entry.name, entry);
		}
		
		return list;
	}

	public final void read(DataInput dat) throws Throwable {
		int schema = dat.readInt();
		
		// Any schema other than 1 throws DataCache.OLD_VERSION_ERROR before an entry is read.
		if (schema != 1) {
			throw DataCache.OLD_VERSION_ERROR;
		}

		int size = dat.readInt();

		for (int i = 0; i < size; i++) {
			IssueEntry entry = new IssueEntry();
			entry.read(dat);

			this.issues.add(entry);
			this.issuesById.put(entry.getId(), entry);
			this.issuesByName.put(entry.name, entry);
		}
	}

	@Override
	public final void write(DataOutput dat) throws IOException {
		dat.writeInt(1); // schema
		dat.writeInt(this.issues.size());

		for (int i = 0; i < issues.size(); i++)
			issues.get(i).write(dat);
	}
}
