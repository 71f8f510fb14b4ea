/*
 * One node of the place-group tree, made of an id, a parent id (-1 for a top-level group), a name,
 * localized names keyed by string, and the pdf place ids it contains. Instances come from a JSON
 * object or from a version-1 binary record, and write emits the fields in the same order that
 * readFrom reads them.
 */
package com.obnomex.p4p.billing;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PdfPlaceGroup implements CacheEntry {

	private int id;
	private int parentId;
	private String name;
	private List<Integer> pdfPlaceIds = new ArrayList<Integer>();
	private HashMap<String, String> names = new HashMap<String, String>();
	
	public static PdfPlaceGroup fromJson(JSONObject item) throws JSONException {
		PdfPlaceGroup group = new PdfPlaceGroup();
		group.id = item.getInt("id");
		// A missing parentId becomes -1, which isRoot treats as top level.
		group.parentId = item.optInt("parentId", -1);
		group.name = item.getString("name");
		
		// names and pdfPlaces are optional and a missing key leaves the map or list empty, while
		// id and name are required and throw if absent.
		JSONObject jNames = item.optJSONObject("names");
		if (jNames != null) {
			Iterator<String> it = jNames.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = jNames.getString(key);
				group.names.put(key, value);				
			}			
		}
		
		JSONArray jPdfPlaceIds = item.optJSONArray("pdfPlaces");
		if (jPdfPlaceIds != null) {			
			for (int i = 0; i < jPdfPlaceIds.length(); i++) {
				group.pdfPlaceIds.add(jPdfPlaceIds.getInt(i));
			}			
		}
		
		return group;
	}		
	
	/**
	 * Appends to the existing collections, so it expects a fresh instance; a version other than 1
	 * throws DataCache.OLD_VERSION_ERROR.
	 */
	public final void readFrom(DataInput input) throws Throwable {
		int version = input.readInt();
		if (version != 1) {
			throw DataCache.OLD_VERSION_ERROR; 
		}
		id = input.readInt();
		parentId = input.readInt();
		name = input.readUTF();
				
		int pidLen = input.readInt();
		for (int i = 0; i< pidLen; i++) {
			pdfPlaceIds.add(input.readInt());
		}
		
		int namesLen = input.readInt();
		for (int i = 0; i < namesLen; i++) {
			String key = input.readUTF();
			String val = input.readUTF();
			names.put(key, val);
		}
	}

	@Override
	public final void write(DataOutput output) throws IOException {
		int version = 1;
		output.writeInt(version);
		output.writeInt(id);
		output.writeInt(parentId);
		// The order must match readFrom: version, id, parentId, name, the count-prefixed ids, then
		// the count-prefixed key/value pairs.
		output.writeUTF(name);
		int pLen = pdfPlaceIds.size();
		output.writeInt(pLen);
		for (int i = 0; i < pLen; i++) {
			output.writeInt(pdfPlaceIds.get(i));
		}
		// Map iteration order is not fixed, so equal groups may produce different bytes, though
		// readFrom rebuilds the same map.
		output.writeInt(names.size());
		Iterator<Map.Entry<String, String>> i = names.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> val = i.next();
			String key = val.getKey();
			String value = val.getValue();
			output.writeUTF(key);
			output.writeUTF(value);
		}		
	}

	public final boolean isRoot() {
		return parentId == -1;
	}

}
