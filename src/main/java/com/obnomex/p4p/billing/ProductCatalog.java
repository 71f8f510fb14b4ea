/*
 * Indexes the product groups of one language: top-level groups in source order, every group and
 * subgroup by id, the groups whose isEol is true, and issues by id, by release date and in
 * insertion order. The catalog is built either from a JSON array by fromJson or from the binary
 * cache by readFrom. write stores only the version, the language and the top-level groups;
 * readFrom rebuilds every index from those, passing each group's documents through addDocument.
 */
package com.obnomex.p4p.billing;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

 /**
  * 
 * Product Catalog
 * - Manage Groups by Id
 * - enabled groups vs top groups
 * - Documents by Id and by date 
 * 
 *
 */
public final class ProductCatalog implements CacheEntry {
	
	/**
	 * Holds top-level groups only; subgroups are reached through getSubGroups.
	 */
	private Vector<ProductGroup> groups;
	
	/**
	 * Holds top-level groups and subgroups alike; a later entry with an id already present
	 * replaces the earlier one.
	 */
	private SparseArray<ProductGroup> groupsById;
	private SparseArray<ProductGroup> topGroupsById;
	private SparseArray<Issue> documentsById;
	private HashMap<Date, List<Issue>> documentsByDate;
	private List<Issue> allDocuments;
	/**
	 * Holds every group and subgroup whose isEol returns true, that is, whose eol equals 1.
	 */
	private SparseArray<ProductGroup> enabledGroupsById;

	private String languageCode = "de";
	

	/**
	 * Throws JSONException when js is not a JSON array or an element is not an object. It also
	 * throws when ProductGroup.fromJson meets a group without its required keys, so no catalog is
	 * returned at all.
	 */
	public static ProductCatalog fromJson(String js, String languageCode)
			throws JSONException {
		ProductCatalog catalog = new ProductCatalog();

		JSONArray jgroups = new JSONArray(js);
		catalog.groups = new Vector<ProductGroup>();
		catalog.groupsById = new SparseArray<ProductGroup>();
		catalog.topGroupsById = new SparseArray<ProductGroup>();
		catalog.enabledGroupsById = new SparseArray<ProductGroup>();
		catalog.documentsById = new SparseArray<Issue>();
		catalog.documentsByDate = new HashMap<Date, List<Issue>>();
		catalog.allDocuments = new ArrayList<Issue>();

		catalog.languageCode = languageCode;

		for (int g = 0; g < jgroups.length(); g++) {
			ProductGroup group = ProductGroup.fromJson(
					jgroups.getJSONObject(g), catalog);			
			
			catalog.groups.add(group);			
			catalog.topGroupsById.put(group.getId(), group);
			catalog.groupsById.put(group.getId(), group);
			
			if(group.isEol()){
				catalog.enabledGroupsById.put(group.getId(), group);	
			}
			

			Vector<ProductGroup> subGroups = group.getSubGroups();

			if (subGroups != null) {
				for (ProductGroup subgroup : subGroups) {
					
					catalog.groupsById.put(subgroup.getId(), subgroup);
					
					if(subgroup.isEol()){
						catalog.enabledGroupsById.put(subgroup.getId(), subgroup);	
					}
				}
			}
		}

		return catalog;
	}

	public final ProductGroup getGroupById(int id) {
		return groupsById.get(id);
	}

	/**
	 * Searches top-level groups in order and returns the first case-insensitive id match.
	 * Subgroups share their parent's product list, so they need no pass of their own.
	 */
	public final Product findProduct(String id) {
		Product p;

		for (ProductGroup pg : groups) {
			p = pg.productByName(id);
			if (p != null)
				return p;
		}
		return null;
	}

	/**
	 * Date keys are matched by equals, so the date must equal a release date to the millisecond;
	 * the result is null when none does.
	 */
	public final List<Issue> findDocuments(Date date) {
		return documentsByDate.get(date);
	}

	public final Vector<ProductGroup> getGroups() {
		return groups;
	}

	/**
	 * Adds the issue to all three document indexes and creates the per-date list on first use. An
	 * issue id seen before replaces the earlier entry in documentsById, but the issue is listed
	 * again in allDocuments and its date list.
	 */
	public final void addDocument(Issue doc) {
		

		documentsById.put(doc.getIssueId(), doc);
		allDocuments.add(doc);
		

		List<Issue> docsByDate = documentsByDate.get(doc.getReleaseDate());
		if (docsByDate == null) {
			docsByDate = new ArrayList<Issue>();
			documentsByDate.put(doc.getReleaseDate(), docsByDate);
		}

		docsByDate.add(doc);

	}

	/**
	 * Rebuilds every index from the stream that write produces, re-registering the documents of
	 * each group and subgroup through addDocument.
	 */
	public final void readFrom(DataInput in) throws Throwable {
		groups = new Vector<ProductGroup>();
		groupsById = new SparseArray<ProductGroup>();
		topGroupsById = new SparseArray<ProductGroup>();
		enabledGroupsById = new SparseArray<ProductGroup>();
		documentsById = new SparseArray<Issue>();
		documentsByDate = new HashMap<Date, List<Issue>>();
		allDocuments = new ArrayList<Issue>();

		int version = in.readInt();
		// Only format 1 is accepted; any other version throws DataCache.OLD_VERSION_ERROR.
		if (version != 1) {
			throw DataCache.OLD_VERSION_ERROR;
		}

		languageCode = in.readUTF();

		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			ProductGroup group = new ProductGroup();
			group.readFrom(in);

			groups.add(group);
			
			topGroupsById.put(group.getId(), group);
			
			groupsById.put(group.getId(), group);
			
			if(group.isEol()){
				enabledGroupsById.put(group.getId(), group);	
			}
			
			for (Issue doc : group.getDocuments()) {
				addDocument(doc);
			}

			Vector<ProductGroup> subGroups = group.getSubGroups();
			if (subGroups != null) {
				for (ProductGroup subgroup : subGroups) {					
					groupsById.put(subgroup.getId(), subgroup);
					
					if(subgroup.isEol()){
						enabledGroupsById.put(subgroup.getId(), subgroup);	
					}
					
					for (Issue doc : subgroup.getDocuments()) {
						addDocument(doc);
					}
				}
			}
		}
	}

	@Override
	public final void write(DataOutput out) throws IOException {
		// Must match the version check in readFrom.
		int version = 1;
		out.writeInt(version);

		out.writeUTF(languageCode);

		int count = groups.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			ProductGroup group = groups.get(i);
			// A top-level group writes its own subgroups, documents and products, so they are not
			// written separately here.
			group.write(out);
		}
	}	

	public final ProductGroup getEnabledGroupById(int id) {
		return enabledGroupsById.get(id);
	}
	
	/**
	 * Checks each top-level group and then its subgroups, and returns the first group whose
	 * externalId equals id. Subgroups share their parent's properties, so the parent matches first
	 * and is the one returned.
	 */
	public final ProductGroup findGroupByExternalId(String id) {
		ProductGroup g;

		for (int i = 0; i < groups.size(); i++) {
			g = groups.get(i);
			String externalId = g.getProperties().getExternalId();
			if (externalId != null && externalId.equals(id)) {
				return g;
			}

			Vector<ProductGroup> subgroups = g.getSubGroups();
			for (int j = 0; subgroups != null && j < subgroups.size(); j++) {
				g = subgroups.get(j);
				externalId = g.getProperties().getExternalId();
				if (externalId != null && externalId.equals(id)) {
					return g;
				}
			}
		}

		return null;
	}

	/**
	 * Matches a lower-cased prefix against top-level group names only, so an empty filter matches
	 * every top-level group. A null filter or a null group name throws NullPointerException.
	 */
	public final List<ProductGroup> findGroupsByName(String nameFilter) {
		String search = nameFilter.toLowerCase();

		Vector<ProductGroup> found = new Vector<ProductGroup>();
		for (ProductGroup group : groups) {
			if (group.getName().toLowerCase().startsWith(search)) {
				found.add(group);
			}
		}

		return found;
	}

	public final Issue getDocumentById(int id) {
		return documentsById.get(id);
	}

	/**
	 * Returns the live list, so later addDocument calls show up in it.
	 */
	public final List<Issue> getIssues() {
		return allDocuments;
	}
}
