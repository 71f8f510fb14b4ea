/*
 * Models a product group: either a top-level group built by fromJson, or a subgroup built by
 * parseSubgroup that shares its parent's properties, product list and product map. Each group
 * keeps its issues and tracks the one with the latest release date. readFrom and write use format
 * 3, and only top-level groups (parentId below zero) write properties, products and subgroups. The
 * marker string "nUlL" stands in the stream for a null string. Lookups find issues by id, exact
 * date or nearest date, and products by case-insensitive id.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * 
 * Product Group 
 *
 */
public final class ProductGroup implements CacheEntry {

	protected String name, fullName, shortName;
	/**
	 * parentId stays -1 for top-level groups. order defaults to Integer.MAX_VALUE, which puts
	 * unordered groups after groups with non-negative order under orderComparator.
	 */
	protected int id, parentId = -1, order = Integer.MAX_VALUE, eol = 0, hidden;
	protected Date picUpdated;

	protected Vector<Product> products;
	protected HashMap<String, Product> productsByName;
	protected Vector<Issue> documents;
	/**
	 * Holds the issue with the greatest release date; when dates are equal, the first one parsed
	 * is kept, because the test is strictly after.
	 */
	protected Issue latestDocument;
	protected Vector<ProductGroup> subGroups;
	protected GroupProperties properties;
	protected JSONObject languages;
	protected ProductGroup parent = null;
	/**
	 * Holds the non-empty sapId values of this group's own products; subgroups leave it empty.
	 */
	protected Set<String> productIds = new HashSet<String>();
	protected boolean hideGroup = false;

	// android template
	protected Date templateZipModified;
	protected String templateZipUrl;

	
	/**
	 * These comparators keep no state; orderComparator and latestDocumentComparator fall back to
	 * nameComparator on ties.
	 */
	public static Comparator<ProductGroup> nameComparator = new GroupNameComparator();
	public static Comparator<ProductGroup> fullNameComparator = new GroupFullNameComparator();
	public static Comparator<ProductGroup> orderComparator = new GroupOrderComparator();
	public static Comparator<ProductGroup> latestDocumentComparator = new GroupLatestDocumentComparator();

	

	/**
	 * The new subgroup shares the parent's properties, products and product map by reference, so
	 * the parent must have them set first; fromJson ensures this by parsing subgroups last.
	 */
	private static ProductGroup parseSubgroup(JSONObject sub, ProductGroup parent, ProductCatalog catalog)
			throws JSONException {

		ProductGroup g = new ProductGroup();

		g.parent = parent;
		g.name = sub.getString("groupName");
		g.id = sub.getInt("groupId");
		g.hidden = sub.optInt("hidden", 0);
		g.properties = parent.properties;
		g.parentId = parent.id;
		g.products = parent.products;
		g.productsByName = parent.productsByName;

		// A subgroup without a documents array throws here. fromJson catches that and stops,
		// keeping only the subgroups parsed before it.
		JSONArray docArray = sub.getJSONArray("documents");

		g.documents = new Vector<Issue>();

		for (int d = 0; d < docArray.length(); d++) {
			try {
				JSONObject jdoc = docArray.getJSONObject(d);

				Issue doc = Issue.fromJson(jdoc, g, catalog);

				if (g.latestDocument == null) {
					g.latestDocument = doc;
				} else if (doc.getReleaseDate().after(g.latestDocument.getReleaseDate())) {
					g.latestDocument = doc;
				}
				g.documents.add(doc);

			} catch (JSONException e) {
				// invalid entry, just skip it
			}
		}

		g.order = sub.optInt("order", Integer.MAX_VALUE);

		g.shortName = sub.optString("shortname", null);
		g.fullName = sub.optString("fullname", null);

		g.eol = sub.optInt("eol", 0);
		try {
		
			final String key = "groupPicUpdate";
			// A missing key gives an empty string, which fails to parse, so picUpdated becomes
			// Date(0).
			final String date = sub.has(key) ? sub.getString(key) : "";
			final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			g.picUpdated = format.parse(date);
		} catch (Exception e) {
			g.picUpdated = new Date(0);
		}		
		return g;
	}

	/**
	 * Reads the name, id, properties and products first, then documents, languages, names and
	 * template fields, and subgroups last, because subgroups use the properties and products
	 * already set. Missing groupName, groupId, groupProperties or products throws JSONException; a
	 * bad product or document entry is only skipped.
	 */
	public static ProductGroup fromJson(JSONObject js, ProductCatalog catalog)
			throws JSONException {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ProductGroup g = new ProductGroup();

		g.name = js.getString("groupName");
		g.id = js.getInt("groupId");
		g.hidden = js.optInt("hidden", 0);
		g.properties = GroupProperties.fromJson(js
				.getJSONObject("groupProperties"));
		g.hideGroup = g.properties.getFlag("hide", false);
		JSONArray prodArray = js.getJSONArray("products");

		g.products = new Vector<Product>();
		// Keys are lower-cased product ids, which makes hasProduct case-insensitive.
		g.productsByName = new HashMap<String, Product>(prodArray.length() * 2);
		for (int i = 0; i < prodArray.length(); i++) {
			try {
				Product p = Product.fromJson(prodArray.getJSONObject(i), g);
				g.productsByName.put(p.getProductId().toLowerCase(), p);
				g.products.add(p);
				
				if(p.sapId.length()>0){
					g.productIds.add(p.sapId);
				}
				
			} catch (JSONException e) {
				// invalid entry, just skip it
			}
		}

		JSONArray docArray = js.optJSONArray("documents");
		g.documents = new Vector<Issue>();
		if (docArray != null) {
			for (int d = 0; d < docArray.length(); d++) {
				try {
					JSONObject jdoc = docArray.getJSONObject(d);

					Issue doc = Issue.fromJson(jdoc, g, catalog);

					if (g.latestDocument == null) {
						g.latestDocument = doc;
					} else if (doc.getReleaseDate().after(
							g.latestDocument.getReleaseDate())) {
						g.latestDocument = doc;
					}

					g.documents.add(doc);

					// A document's main product is registered by name as well, so hasProduct also
					// sees products that are not in the products vector; it replaces any entry
					// with the same id.
					Product p = doc.getMainProduct();
					if (p != null)
					g.productsByName.put(p.getProductId().toLowerCase(), p);

				} catch (JSONException e) {
					// invalid entry, just skip it
				}
			}
		}

		g.order = js.optInt("order", Integer.MAX_VALUE);
		try {
			g.languages = js.getJSONObject("languages");
		} catch (Throwable t) {
			// no language info, just ignore
			g.languages = new JSONObject();
		}

		g.shortName = js.optString("shortname", null);
		g.fullName = js.optString("fullname", null);

		g.eol = js.optInt("eol", 0);

		try {
		
		
			final String key = "groupPicUpdate";
			final String date = js.has(key) ? js.getString(key) : "";
			final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			g.picUpdated = format1.parse(date);
		} catch (Exception e) {
			g.picUpdated = new Date(0);
		}

		// android template
		try {
			// When the key is absent, optString returns an empty string, which fails to parse and
			// leaves the field null.
			g.templateZipModified = format.parse(js.optString("avTemplateZipModified"));
		} catch (Exception e) {
			g.templateZipModified = null;
		}
		g.templateZipUrl = js.optString("avTemplateZipAndroidUrl", null);
		App.get();
		App.useIosTemplate();

		// use ios template when no android template was defined
		if(g.templateZipUrl == null) {
			g.templateZipUrl = js.optString("avTemplateZipUrl", null);
		}

		// parse subgroups
		try {
			// A missing groups key leaves subGroups null. A failing subgroup stops the loop, but
			// the subgroups already added are kept.
			JSONArray subgroups = js.getJSONArray("groups");

			g.subGroups = new Vector<ProductGroup>();

			for (int k = 0; k < subgroups.length(); k++) {
				JSONObject sg = subgroups.getJSONObject(k);
				ProductGroup group = parseSubgroup(sg, g, catalog);
				g.subGroups.add(group);
			}
		} catch (JSONException e) {
			// no or invalid subgroups, just skip them
		}

		return g;
	}

	public final Issue documentById(int id) {
		for (int i = 0; i < documents.size(); i++) {
			Issue issue = documents.get(i);
			if (issue.getIssueId() == id)
				return issue;
		}
		return null;
	}

	/**
	 * Returns the product's own transaction issue when one is set. Otherwise, for a product this
	 * group knows, it scans documents from last to first and returns the first issue whose
	 * matching product has the same id ignoring case, so the latest listed issue wins.
	 */
	public final Issue defaultIssueFor(Product product) {
		if (product.transaction != null) {
			return product.transaction;
		} else {
			final String id = product.getProductId();
			if (productsByName.containsKey(id.toLowerCase())) {
				Issue issue = null;
				Product current = null;
				for (int i = documents.size() - 1; i >= 0; i--) {
					issue = documents.get(i);
					current = issue.findMatchingProduct();
					if(current != null && current.getProductId().equalsIgnoreCase(id)) {
						return issue;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Requires exact millisecond equality of release dates and returns the first match in list
	 * order.
	 */
	public final Issue documentByDate(Date date) {
		for (int i = 0; i < documents.size(); i++) {
			Issue issue = documents.get(i);
			if (issue.getReleaseDate().equals(date))
				return issue;
		}
		return null;
	}

	/**
	 * The document released nearest to the date, before or after; on equal distance the first
	 * one listed. Null for a group without documents.
	 */
	public final Issue nearestDocument(Date date) {
		Issue nearest = null;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < documents.size(); i++) {
			Issue issue = documents.get(i);
			// For example, with releases 10 and 20 days away from date, the 10-day one is chosen;
			// a second issue also 10 days away does not replace it, because the test is strictly
			// less.
			long diff = Math.abs(issue.getReleaseDate().getTime() - date.getTime());
			if (diff < best) {
				best = diff;
				nearest = issue;
			}
		}
		return nearest;
	}

	/**
	 * Key of the root group for product and licence ids: its external id, else its id.
	 */
	public final String getKey() {
		// For a subgroup whose root has no external id (or an empty one) and root id 42, the key
		// is "42".
		ProductGroup root = getRoot();
		String externalId = root.getProperties().getExternalId();
		return externalId != null && externalId.length() > 0 ? externalId : Integer.toString(root.getId());
	}

	/**
	 * Scans only the products vector, unlike hasProduct, which also sees documents' main products.
	 */
	public final Product productByName(String name) {
		for (int i = 0; i < products.size(); i++) {
			Product p = products.elementAt(i);
			if (p.getProductId().equalsIgnoreCase(name))
				return p;
		}
		return null;
	}


	
	/**
	 * a Purchasable/current product of the group
	 * 
	 */
	public final Product firstPurchasable(boolean isRoot) {
		if (products != null && !products.isEmpty()) {
			Iterator<Product> iterator = products.iterator();
			while (iterator.hasNext()) {
				Product product = iterator.next();
				if ((product.getPeriodType() == PeriodKind.CURRENT )
						&& product.isAvailable()) {
					return product;
				}
			}
		}
		return null;
	}

	public final String getName() {
		return name;
	}

	/**
	 * A subgroup's caller must set parent, properties, products and productsByName before calling
	 * this, because only top-level groups carry these in the stream.
	 */
	public final void readFrom(DataInput in) throws Throwable {

		int ver = in.readInt();
		if (ver != 3) {
			throw DataCache.OLD_VERSION_ERROR;
		}

		name = in.readUTF();
		shortName = in.readUTF();
		// The marker "nUlL" that write uses for a null string is turned back into null.
		if (shortName.equals("nUlL"))
			shortName = null;
		fullName = in.readUTF();
		if (fullName.equals("nUlL"))
			fullName = null;
		id = in.readInt();
		parentId = in.readInt();
		order = in.readInt();

		picUpdated = new Date(in.readLong());

		// Id of the latest document, matched against each issue read below; write stores -1 when
		// there is none.
		int top_doc_id = in.readInt();

		eol = in.readInt();
		hidden = in.readInt();

		// android template
		long millies = in.readLong();
		// Long.MIN_VALUE marks a missing template date.
		if (millies == Long.MIN_VALUE) {
			templateZipModified = null;
		} else {
			templateZipModified = new Date(millies);
		}
		templateZipUrl = in.readUTF();
		if (templateZipUrl.equals("nUlL")) {
			templateZipUrl = null;
		}

		// docs
		int count = in.readInt();
		documents = new Vector<Issue>();
		for (int i = 0; i < count; i++) {
			Issue doc = new Issue(this);
			doc.readFields(in);

			documents.add(doc);

			if (doc.getIssueId() == top_doc_id)
				latestDocument = doc;
		}

		if (parentId < 0) {
			String json = in.readUTF();
			properties = GroupProperties.fromJson(new JSONObject(json));
			// products
			count = in.readInt();
			products = new Vector<Product>();
			productsByName = new HashMap<String, Product>(count * 2);
			for (int i = 0; i < count; i++) {
				Product p = new Product(this, null);
				p.readFrom(in);

				productsByName.put(p.getProductId().toLowerCase(), p);
				products.add(p);
				
				if(p.sapId.length()>0){
					productIds.add(p.sapId);
				}
				
			}

			// subgroups
			count = in.readInt();
			// A negative count restores a null subgroup list, which stays distinct from an empty
			// one.
			if (count < 0) {
				subGroups = null;
			} else {
				subGroups = new Vector<ProductGroup>();

				for (int i = 0; i < count; i++) {
					ProductGroup group = new ProductGroup();
					group.parent = this;
					group.properties = this.properties;
					group.products = this.products;
					group.productsByName = this.productsByName;
					group.readFrom(in);
					subGroups.add(group);
				}
			}
		}
		// Runs only after properties are set: read above for a top-level group, or assigned by the
		// parent before the call for a subgroup.
		hideGroup = properties.getFlag("hide", false);
	}

	@Override
	public final void write(DataOutput out) throws IOException {

		// Must match the version check and field order in readFrom.
		int ver = 3;
		out.writeInt(ver);
		out.writeUTF(name);
		out.writeUTF(shortName == null ? "nUlL" : shortName);
		out.writeUTF(fullName == null ? "nUlL" : fullName);
		out.writeInt(id);
		out.writeInt(parentId);
		out.writeInt(order);

		// picUpdated must be non-null here; both parsers default it to Date(0).
		out.writeLong(picUpdated.getTime());

		// Only the latest document's id is stored; readFrom finds that issue again among the
		// documents written below.
		out.writeInt(latestDocument == null ? -1 : latestDocument.getIssueId());

		out.writeInt(eol);
		out.writeInt(hidden);

		// android template
		out.writeLong(templateZipModified == null ? Long.MIN_VALUE
				: templateZipModified.getTime());
		out.writeUTF(templateZipUrl == null ? "nUlL" : templateZipUrl);

		// docs
		int count = documents.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			Issue d = documents.get(i);
			d.write(out);
		}

		// Subgroups skip properties, products and subgroups, since they share the parent's and are
		// written inside the parent's record.
		if (parentId < 0) {
			out.writeUTF(properties.toJson());
			// products
			count = products.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				Product p = products.get(i);
				p.write(out);
			}

			// subgroups
			count = subGroups == null ? -1 : subGroups.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				ProductGroup p = subGroups.get(i);
				p.write(out);
			}
		}
	}

	public final ProductGroup getParent() {
		return parent;
	}

	public final ProductGroup getRoot() {
		// Returns the direct parent. Subgroups built here never have subgroups of their own, so
		// this is always a top-level group.
		return parent != null ? parent : this;
	}

	public final String getShortName() {
		return shortName;
	}

	/**
	 * @return true if the group is hidden ("hidden" of the group or "hide" of its properties)
	 */
	public final boolean isHidden() {
		return hidden != 0 || hideGroup;
	}

	public final String getFullName() {
		return fullName;
	}

	public final int getId() {
		return id;
	}

	public final int getParentId() {
		return parentId;
	}

	public final int getRootId() {
		// Applies the same one-level rule as getRoot, using ids instead of references.
		return parentId < 0 ? id : parentId;
	}

	public final int getOrder() {
		return order;
	}

	public final boolean isEol() {
		// Only eol equal to 1 counts; any other value gives false.
		return eol == 1;
	}

	public final GroupProperties getProperties() {
		return properties;
	}

	public final Vector<Product> getProducts() {
		return products;
	}

	public final Date getTemplateZipModified() {
		return templateZipModified;
	}

	public final String getTemplateZipUrl() {
		return templateZipUrl;
	}

	public final Vector<Product> getVisibleProducts() {
		// Filters a copy, so the group's own product list is left unchanged.
		Vector<Product> products = new Vector<Product>(this.products);

		Iterator<Product> iterator = products.iterator();
		while (iterator.hasNext()) {
			Product product = iterator.next();
			// Keeps a product only if it is available and its id is not a feature the app reports
			// through hasFeature.
			if(product.isAvailable() && !App.get().hasFeature(product.getProductId())) {
				continue;
			}
			iterator.remove();
		}

		return products;
	}

	public final Vector<Issue> getDocuments() {
		return documents;
	}

	public final Issue getLatestDocument() {
		return latestDocument;
	}

	public final Vector<ProductGroup> getSubGroups() {
		return subGroups;
	}

	public final boolean hasProduct(String prodId) {
		// A null id throws NullPointerException.
		return productsByName.containsKey(prodId.toLowerCase());
	}
}
