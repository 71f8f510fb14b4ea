/*
 * Persistent store of issue summaries grouped by product group id, kept as one binary block under
 * data key 1 of the underlying DataStore. open builds and loads it; addIssues changes only memory
 * and needs a later save, while removeIssues saves at once. parseIssue is a separate static helper
 * that fills defaults into issue JSON before Issue.fromJson.
 */
package com.obnomex.mol.xmlfeatures;

import android.util.SparseArray;

import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductCatalog;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.util.DataStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class IssueListCache extends DataStore {

	private SparseArray<List<Issue>> issuesByKey;
	
	/**
	 * Changes the given JSON in place: sizes default to 0, and an empty or missing
	 * "release_date_full" is built from the seconds timestamp as dd/MM/yy in the default time
	 * zone, so 86400 gives 02/01/70 in UTC.
	 */
	public static Issue parseIssue(final JSONObject jsonObj, final ProductGroup productGroup, final ProductCatalog productCatalog) throws JSONException {
		if (!jsonObj.has("media_size")) {
			jsonObj.put("media_size", 0);
		}
		if (!jsonObj.has("pdf_size")) {
			jsonObj.put("pdf_size", 0);
		}

		if (!jsonObj.has("release_date_full") || jsonObj.getString("release_date_full").length() == 0) {
			if (jsonObj.has("release_date_full_ts")) {
				long releaseTime = jsonObj.getLong("release_date_full_ts") * 1000;
				Date releaseDate = new Date(releaseTime);
				jsonObj.put("release_date_full",  new SimpleDateFormat("dd/MM/yy").format(releaseDate));
			}
		}
		
		Issue issue = Issue.fromJson(jsonObj, productGroup, productCatalog); 					
		return issue;
	}

	/**
	 * Leaves issuesByKey null; only the path constructor creates the map.
	 */
	protected IssueListCache() {
		super(null, null);
	}

	private IssueListCache(String path) {
		super(path, null);
		issuesByKey = new SparseArray<List<Issue>>();
	}

	/**
	 * Opens the cache stored in the file and loads what it holds.
	 */
	public static IssueListCache open(File file) {
		IssueListCache cache = new IssueListCache(file.getAbsolutePath());
		cache.load();
		return cache;
	}

	public final List<Issue> getIssues(ProductGroup group) {
		return group != null ? issuesByKey.get(group.getId()) : null;
	}


	/**
	 * Each issue is removed from the list of its own group id, matched by equals; emptied lists
	 * stay in the map.
	 */
	public final void removeIssues(Collection<Issue> toBeDeleted) {
		for (final Issue i : toBeDeleted) {
			List<Issue> issueList = issuesByKey.get(i.getGroupId());
			if (issueList != null) {
				if (issueList.contains(i)) {
					issueList.remove(i);
					issuesByKey.put(i.getGroupId(), issueList);
				}
			}
		}
		save();
	}

	/**
	 * Every issue goes under groupId, not its own group id; nulls and issues already in the list
	 * are skipped.
	 */
	public final void addIssues(Collection<Issue> issuesIn, int groupId) {
		if (issuesIn != null) {
			for (Issue i : issuesIn) {
				if (i != null) {
					List<Issue> list = issuesByKey.get(groupId);
					if (list == null) {
						list = new ArrayList<Issue>();
					}
					
					if (!list.contains(i)) {
						list.add(i);
						issuesByKey.put(groupId, list);
					}
				}
			}
		}
	}

	@Override
	public final synchronized boolean save() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bos);
			
			// Layout: group count, then per group its id, issue count and each summary; load reads
			// it in the same order.
			stream.writeInt(issuesByKey.size());
			for (int i = 0; i < issuesByKey.size() ; i++)
			{
				int groupId = issuesByKey.keyAt(i);
				stream.writeInt(groupId);
				
				List<Issue> iss = issuesByKey.valueAt(i);
				stream.writeInt(iss.size());
				
				for (int j = 0; j < iss.size(); j++) {
					iss.get(j).writeSummary(stream);
				}
			}
			
			putData(1, bos.toByteArray());
			return super.save();
		} catch (Throwable thr) {
			return false;
		}
	}

	@Override
	public final synchronized boolean load() {
		// Cleared first, so a failed parse can leave only the groups read before the error; true
		// is returned when no block is stored.
		issuesByKey.clear();
		if (super.load()) {
			try {
				byte[] bArray = getData(1);
				if (bArray != null) {
					DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bArray));
					int keys = stream.readInt();
					for (int i = 0; i < keys; i++)
					{
						int groupId = stream.readInt();

						int listSize = stream.readInt();
						List<Issue> issList = new ArrayList<Issue>();
						for (int j = 0; j < listSize; j++) {
							Issue iss = Issue.read(stream);
							issList.add(iss);
						}
						issuesByKey.put(groupId, issList);
					}
				}
			}
			catch (Throwable thr) {
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}
}
