/*
 * Turns a JSON array of advertisement objects into Offer wrappers and keeps the JSON text next to
 * them. As a CacheEntry it writes no data.
 */
package com.obnomex.p4p.billing;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/** List of offers parsed from a JSON array. */
public final class OfferList implements CacheEntry {

    private String json;

    private Vector<Offer> offers;

    /** Parses the offers; a null string gives an empty list. */
    public static OfferList parse(String json) throws JSONException {
        // A null input gives an empty list and stores "[]" as its json.
        OfferList obj = new OfferList();
        // Malformed text throws JSONException to the caller.
        JSONArray arr = json == null ? new JSONArray() : new JSONArray(json);

        // Given text is kept exactly as it came, not re-serialized, so getJson returns it with its
        // original formatting.
        obj.json = json == null ? arr.toString() : json;
        obj.offers = new Vector<Offer>();

        for (int i = 0; i < arr.length(); i++) {
            // Any element that is not an object makes parse throw.
            Offer data = Offer.fromJson(arr.getJSONObject(i));
            obj.offers.add(data);
        }

        return obj;
    }

    /**
     * Nothing is written, so this list is not persisted by this method.
     */
    @Override public final void write(DataOutput output) {

    }

    final String getJson() { return json; }

}
