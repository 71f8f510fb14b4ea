/*
 * List of subscription products parsed from a JSON array, with the raw JSON kept alongside. Each
 * product's place ids are resolved through the given ProductCatalog, and lookups match on product
 * id strings.
 */
package com.obnomex.p4p.billing;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductList implements CacheEntry {

	private Vector<SubscriptionProduct> products;
	private String json;
	
	public static ProductList fromJson(String json, ProductCatalog catalog) throws JSONException {
		ProductList res = new ProductList();
		res.json = json;
		res.products = new Vector<SubscriptionProduct>();
		
		
		JSONArray closures_hist_json = null;
		try {
			// Unparsable JSON leaves the list empty without throwing, and the raw string is still
			// kept; a bad element inside a valid array does throw.
			closures_hist_json = new JSONArray(json);
		} catch (Exception e) {;}
		
		if (closures_hist_json != null) {
			for (int i = 0 ; i<closures_hist_json.length(); i++) {
				JSONObject obj = closures_hist_json.getJSONObject(i);
				SubscriptionProduct product = SubscriptionProduct.fromJson(obj, catalog);				
				res.products.add(product);
			}
		}
		return res;
	}

	/**
	 * Case-insensitive exact match on the product id; null when none matches.
	 */
	public final SubscriptionProduct findProduct(String identifier) {
		for (SubscriptionProduct product:products) {
			if (product.getProductId().equalsIgnoreCase(identifier)) {
				return product;
			}
		}
		return null;
	}

	final String getJson() {
		return json;
	}

	@Override
	public final void write(DataOutput output) {
		
	}

	/**
	 * With a dot, drops the last segment and matches any product whose id starts with the rest,
	 * case-sensitively, so "app.sub.monthly" matches "app.sub.yearly". Without a dot, it needs an
	 * exact id, ignoring case.
	 */
	public final boolean containsProduct(String productModifier) {
		
		String cmp = productModifier;
		int index = cmp.lastIndexOf(".");
		if(index != -1) {
			cmp = cmp.substring(0, index);
			for(SubscriptionProduct item: products) {
				if(item.getProductId().startsWith(cmp)) {
					return true;
				}
			}
			
		} else {
			for(SubscriptionProduct item: products) {
				if(item.getProductId().equalsIgnoreCase(productModifier)) {
					return true;
				}
			}
		}
		return false;
	}
}
