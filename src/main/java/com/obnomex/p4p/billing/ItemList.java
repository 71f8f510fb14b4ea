/*
 * Holds parsed place groups for caching, keeping every group in items and the top-level ones
 * (parentId -1) also in rootItems. It is built either from a JSON array or from a versioned binary
 * block, and write emits the layout that readFrom expects.
 */
package com.obnomex.p4p.billing;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemList implements CacheEntry {

	private List<PdfPlaceGroup> items = new ArrayList<PdfPlaceGroup>();
	private List<PdfPlaceGroup> rootItems = new ArrayList<PdfPlaceGroup>();
	
	public static ItemList fromJson(String json) throws JSONException {
		
		ItemList res = new ItemList();		
		JSONArray obj = new JSONArray(json);
		
		for (int i = 0; i < obj.length(); i++) {
			JSONObject item = obj.getJSONObject(i);
			PdfPlaceGroup group = PdfPlaceGroup.fromJson(item);
			res.items.add(group);
			if (group.isRoot()) {
				res.rootItems.add(group);
			}
		}
		
		return res;
	}	
	
	/**
	 * Appends to the current lists, so it expects a fresh instance; any version other than 1
	 * throws DataCache.OLD_VERSION_ERROR.
	 */
	public final void readFrom(DataInput input) throws Throwable {		
		int version = input.readInt();
		if (version != 1) {
			throw DataCache.OLD_VERSION_ERROR; 
		}
		int itemLen = input.readInt();
		for (int i = 0; i < itemLen; i++) {
			PdfPlaceGroup group = new PdfPlaceGroup();
			group.readFrom(input);
			items.add(group);
			if (group.isRoot()) {				
				rootItems.add(group);
			}
		}		
	}

	@Override
	public final void write(DataOutput output) throws IOException {
		// Only items are stored; rootItems is rebuilt from each group's isRoot on reading.
		int version = 1;
		output.writeInt(version);
		int iLen = items.size();
		output.writeInt(iLen);
		for (int i = 0; i < iLen; i++) {
			PdfPlaceGroup group = items.get(i);
			group.write(output);
		}
	}
	
}
