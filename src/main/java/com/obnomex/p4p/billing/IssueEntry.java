/*
 * Holds one cached record of an id, a name and the ids of its PDF documents, built from a JSON
 * object or read from a binary stream.
 */
package com.obnomex.p4p.billing;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class IssueEntry implements CacheEntry {

	protected IssueEntry() { }
	
	protected IssueEntry(JSONObject jso) throws JSONException {
		id = jso.getInt("id");
		name = jso.getString("name");
		
		// A missing pdfDocuments array yields an empty id array, so write never meets null.
		JSONArray jsARPDFDocs = jso.optJSONArray("pdfDocuments");
		if (jsARPDFDocs != null) {
			pdfDocumentIds = new int[jsARPDFDocs.length()];
			for (int i=0; i < jsARPDFDocs.length(); i++) {
				pdfDocumentIds[i] = jsARPDFDocs.getInt(i);
			}
		} else {
			pdfDocumentIds = new int[0];
		}
	}
	
	int id;
	String name;
	private int[] pdfDocumentIds;
	
	public final int getId() { return this.id; }

	/**
	 * Reads the layout write produces: id, name, a count, then that many ints; this record carries
	 * no schema number of its own.
	 */
	public final void read(DataInput dat) throws IOException {
		this.id = dat.readInt();
		this.name = dat.readUTF();
		
		int size = dat.readInt();
		this.pdfDocumentIds = new int[size];
		for (int i=0; i < size; i++) {
			pdfDocumentIds[i] = dat.readInt();
		}
	}

	@Override
	public final void write(DataOutput dat) throws IOException {
		dat.writeInt(this.id);
		dat.writeUTF(this.name);
		
		dat.writeInt(this.pdfDocumentIds.length);
		for (int i=0; i < this.pdfDocumentIds.length; i++) {
			dat.writeInt(pdfDocumentIds[i]);
		}
	}
}
