/*
 * Wraps one JSON object without copying or checking it; getJson returns that same object.
 */
package com.obnomex.p4p.billing;

import org.json.JSONObject;

/**
 * One advertisement entry of the advertisements feed; kept as the JSON object it came from.
 */
public final class Offer {

	private JSONObject json;

	public static Offer fromJson(JSONObject json) {
		Offer offer = new Offer();
		offer.json = json;
		return offer;
	}

	public final JSONObject getJson() {
		return json;
	}
}
