/*
 * Product parsed from JSON with an id, a subscription period, an availability value and the place
 * groups it covers, resolved through a ProductCatalog.
 */
package com.obnomex.p4p.billing;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionProduct extends Product {
	
	private Vector<ProductGroup> pdfPlaces;
	
	private SubscriptionProduct(String productId, int subscriptionPeriod,
			int available) {
		super(null, productId, subscriptionPeriod);
		// available is a field of Product, set here after the super call.
		this.available = available;
	}

	public static SubscriptionProduct fromJson(JSONObject reader, ProductCatalog catalog) throws JSONException {
		String pid = reader.getString("productId");
		int period = reader.getInt("subscriptionPeriod");
		int available = reader.getInt("available");
		
		SubscriptionProduct res = new SubscriptionProduct(pid, period, available);
		res.pdfPlaces = new Vector<ProductGroup>();
		
		// pdfPlaces is required; ids the catalog does not know are dropped silently, so the list
		// may be shorter than the JSON array.
		JSONArray jplaces = reader.getJSONArray("pdfPlaces");
		
		for (int i = 0; i < jplaces.length(); i++) {			
			ProductGroup pp = catalog.getGroupById(jplaces.getInt(i));
			if (pp != null) {
				res.pdfPlaces.add(pp);
			}
		}		
		return res;
	}

	/**
	 * True when any resolved group has this id; false for an empty or unset list.
	 */
	public final boolean hasPdfPlace(int id) {		
		if (pdfPlaces != null && pdfPlaces.size() > 0) {
			for (ProductGroup pp:pdfPlaces) {
				if (pp.getId() == id) {
					return true;
				}
			}
		}		
		return false;
	}
	
	@Override
	public final String toString() {
		return super.toString();
	}
	
}
