/*
 * Records one issue download for billing: its document and PDF place ids, the product ids it was
 * bought under, when it finished, and whether it came from the akamai URL. A record is built from
 * an Issue or read back from a versioned binary record. The download task then calls
 * onDownloadComplete, which stamps the server date, saves the archive and triggers report sending.
 * toJson batches records into the JSON report. downloadedDate and done together decide whether a
 * record still awaits reporting.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.util.download.CompletionListener;
import com.obnomex.util.download.DownloadTask;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Download implements CompletionListener {
	private boolean done = false;
	private boolean akamai = false;
	private int documentId;
	private int pdfPlaceId;
	private String[] productIds;
	private String remoteUrl;
	private String downloadedDate;
	/**
	 * Shared pattern for downloadedDate, which the report sends as text.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Download(Issue document, String[] productIds) {
		this.documentId = document.getIssueId();
		this.pdfPlaceId = document.getGroupId();
		this.productIds = productIds;
		this.remoteUrl = document.getRemoteUrl();
	}

	public Download(DataInput dat) throws IOException {
		int firstNum = dat.readInt();
		int version = 1;

		// Version 1 records start directly with the document id, and later ones start with a
		// version number. A first int above 10 is taken as a v1 id, so 2 means version 2 and 1234
		// means a v1 record for document 1234.
		if (firstNum > 10) {
			this.documentId = firstNum;
		} else {
			// schema version 2: adds "bool akamai" at the end
			this.documentId = dat.readInt();
			version = firstNum;
		}

		this.pdfPlaceId = dat.readInt();
		this.downloadedDate = dat.readUTF();
		// write stores a missing date as an empty string, so it is turned back into null here.
		if (downloadedDate.length() == 0) {
			downloadedDate = null;
		}
		int len = dat.readInt();
		this.productIds = new String[len];
		for (int i = 0; i < len; i++)
			this.productIds[i] = dat.readUTF();

		if (version > 1) {
			this.akamai = dat.readBoolean();
		}
	}

	/**
	 * Produces {udid, editions:[...]} with one edition per download, all sharing companyId; a null
	 * downloadedDate leaves its edition without "downloaded", since org.json removes a key put
	 * with null.
	 */
	public static JSONObject toJson(String udid, int companyId, List<Download> downloads) {
		JSONObject jso = new JSONObject();

		try {
			jso.put("udid", udid);

			JSONArray editions = new JSONArray();

			for (Download d : downloads) {
				JSONObject editionObj = new JSONObject();
				editionObj.put("pdf_place_id", d.pdfPlaceId);
				editionObj.put("company_id", companyId);
				editionObj.put("document_id", d.documentId);
				editionObj.put("downloaded", d.downloadedDate);
				// If the app id can't be looked up, the edition is sent without application_id.
				try {
					editionObj.put("application_id", App.getInstance().getState().getMainJson().getAppId());
				} catch (Throwable t) {
				}
				editionObj.put("akamai", d.akamai ? 1 : 0);
				editionObj.put("sys", AppConfig.getPlatform());

				JSONArray products = new JSONArray();
				for (String str : d.productIds) {
					products.put(str);
				}
				editionObj.put("products_id", products);
				editions.put(editionObj);
			}
			jso.put("editions", editions);
		} catch (JSONException ex) {
			// return whatever has been built so far
		}

		return jso;
	}

	/**
	 * Synchronized with isPendingDownload and isNotDownloaded so they see the new date; the
	 * archive is saved right after the change.
	 */
	private synchronized void setDownloadedDate(Date d) {
		downloadedDate = dateFormat.format(d);
		App.getInstance().getArchive().save();
	}

	public final int getDocumentId() {
		return documentId;
	}

	@Override
	public final void onDownloadComplete(DownloadTask dwnlt) {
		try {
			// remoteUrl is non-null only for issues flagged akamai (see Issue.getRemoteUrl), so
			// akamai becomes true when the task fetched that URL; any lookup failure keeps the old
			// value.
			this.akamai = dwnlt.getItem().getUrl().equals(remoteUrl);
		} catch (Throwable t) {
		}

		DeviceSettings set = DeviceSettings.getInstance();
		// The server's date is stamped, not the local clock's.
		java.util.Date d = set.getServerDate();

		this.setDownloadedDate(d);
		App.getInstance().sendPdfDownloadReports(true);
	}

	/**
	 * Always writes version 2, which the DataInput constructor recognises because 2 is not above
	 * 10.
	 */
	public final void write(DataOutput dat) throws IOException {
		// schema version 2: adds "bool akamai" at the end

		dat.writeInt(2);
		dat.writeInt(this.documentId);
		dat.writeInt(this.pdfPlaceId);
		dat.writeUTF(downloadedDate == null ? "" : downloadedDate);

		// products
		dat.writeInt(productIds.length);
		for (int i = 0; i < productIds.length; i++) {
			dat.writeUTF(productIds[i]);
		}
		dat.writeBoolean(akamai);
	}

	public final boolean matchesIssue(Issue issue) {
		return (this.documentId == issue.getIssueId() && this.pdfPlaceId == issue.getGroupId());
	}

	public final int getPdfPlaceId() {
		return this.pdfPlaceId;
	}

	/**
	 * A null issue keeps the current URL.
	 */
	public final void setRemoteUrl(Issue doc) {
		if (doc != null) {
			remoteUrl = doc.getRemoteUrl();
		}
	}

	public final boolean isDone() {
		return done;
	}

	public final void markDone() {
		done = true;
	}

	/**
	 * True from the moment a date is stamped until markDone is called.
	 */
	public final synchronized boolean isPendingDownload() {
		return !done && (downloadedDate != null && downloadedDate.length() > 0);
	}

	public final synchronized boolean isNotDownloaded() {
		return downloadedDate == null;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
