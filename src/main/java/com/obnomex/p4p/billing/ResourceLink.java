/*
 * Its package-visible fields are filled through its AppConfig owner and read by public getters
 * whose names differ from the feed each one returns. For example, getBundleInfoUrl gives the
 * advertisements URL and getStringListUrl gives the AV categories URL.
 */
package com.obnomex.p4p.billing;

/**
 * Feed URLs of one country, from the config's countryPdfPlaceJSON entry.
 */
public final class ResourceLink {

	final AppConfig owner;

	/**
	 * Each URL stays null until it is assigned.
	 */
	String pubPdfPlacesJsonZip, advertisementsJson, pubPdfPlacesJson, categoriesJson,
			pdfCategoriesJson, avCategoriesJson;

	ResourceLink(AppConfig owner) {
		this.owner = owner;
	}

	/** Categories feed (ItemList). */
	public final String getItemListUrl() {
		return categoriesJson;
	}

	/** Zipped publication catalog. */
	public final String getPdfPlacesUrl() {
		return pubPdfPlacesJsonZip;
	}

	/** Plain publication catalog. */
	public final String getCatalogUrl() {
		return pubPdfPlacesJson;
	}

	/** Advertisements feed (OfferList). */
	public final String getBundleInfoUrl() {
		return advertisementsJson;
	}

	/** PDF categories feed (IssueList). */
	public final String getIssueListUrl() {
		return pdfCategoriesJson;
	}

	/** AV categories feed (StringList); empty when the entry has none. */
	public final String getStringListUrl() {
		return avCategoriesJson;
	}
}
