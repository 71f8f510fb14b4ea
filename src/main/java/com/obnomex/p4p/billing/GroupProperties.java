/*
 * Wraps a product group's property JSON and reads each setting from it on demand, with a default.
 * The print subscription ids are the exception: fromJson splits them once into an array.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.DeviceSettings;

import org.json.JSONObject;

 /**
  * 
 * Properties of a product group
 *
 */
public final class GroupProperties {

	/**
	 * Keeps the JSON for later lookups and precomputes printAboIds. A semicolon list in
	 * printAboMultipleId takes precedence over the single printAboId, so "a;b" gives two ids.
	 */
	public static GroupProperties fromJson(JSONObject json) {
		GroupProperties gpp = new GroupProperties();

		gpp.json = json;

		try {
			if (json.has("printAboMultipleId")) {
				String ids = json.getString("printAboMultipleId");
				if (ids.length() > 0) {
					gpp.printAboIds = ids.split(";");
				} else {
					gpp.printAboIds = new String[0];
				}
			} else {
				// getString throws when printAboId is also missing, and the catch below then
				// leaves an empty array; an empty value gives an empty array too.
				String id = json.getString("printAboId");
				if (id.length() > 0) {
					gpp.printAboIds = new String[1];
					gpp.printAboIds[0] = id;
				} else {
					gpp.printAboIds = new String[0];
				}
			}
		} catch (final Exception e) {
			gpp.printAboIds = new String[0];
		}

		return gpp;
	}

	private JSONObject json;
	private String[] printAboIds;

	/**
	 * Falls back to DeviceSettings string 1 (default "de") both when printAboCountry is absent and
	 * when it holds an empty string.
	 */
	public final String getLocale() {
		final String country = json.optString("printAboCountry",
				DeviceSettings.getInstance().getString(1, "de"));
		return country.length() == 0 ? DeviceSettings.getInstance()
				.getString(1, "de") : country;
	}

	public final boolean getFlag(String s, boolean b) {
		return json.optBoolean(s, false);
	}

	public final boolean isLandscapeZoom() {
		return json.optBoolean("pdfLandscape50zoom", false);
	}

	public final boolean isPortraitZoom() {
		// Unlike the landscape flag, this defaults to true when the key is absent.
		return json.optBoolean("pdfPortrait50zoom", true);
	}

	public final boolean isSendPageViaEmail() {
		return json.optBoolean("sendPageViaEmail", false);
	}

	public final int getLimit() {
		return json.optInt("pagesreview", 0);
	}

	public final boolean isAvailable() {
		return json.optBoolean("pageByPageDownload", false);
	}

	public final int getProbePeriod() {
		return json.optInt("probeaboDays", 0);
	}
	public final String[] getPrintAboIds() {
		return printAboIds;
	}

	/** Logical page an issue of the group opens at ("firstPage", default 0). */
	public final int getFirstPage() {
		return json.optInt("firstPage", 0);
	}

	/** Raw page an issue of the group opens at ("pageOffset", default 0). */
	public final int getPageOffset() {
		return json.optInt("pageOffset", 0);
	}

	/** Reader theme of the group ("theme", default 0). */
	public final int getTheme() {
		return json.optInt("theme", 0);
	}

	public final String getExternalId() {
		// Returns null, not an empty string, when externalId is absent.
		return json.optString("externalId", null);
	}

	public final String toJson() {
		return json.toString();
	}

}
