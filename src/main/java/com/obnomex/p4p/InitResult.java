/*
 * Carries one init outcome between AppInitTask, App and the download queue: a status code, the
 * main configuration, the product catalog and optional sections, plus the start time and locale
 * captured at construction. Setters fill the fields as init proceeds, and the getters return them
 * as set, so any of them may be null.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.billing.ComparatorHolder;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.IssueList;
import com.obnomex.p4p.billing.ItemList;
import com.obnomex.p4p.billing.OfferList;
import com.obnomex.p4p.billing.ProductCatalog;
import com.obnomex.p4p.billing.ProductList;
import com.obnomex.p4p.billing.StringList;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Vector;

public final class InitResult {
	/**
	 * Codes set by AppInitTask: 1 online, 2 from cache, 3 app changed, 100 update required, and -1
	 * or -1000 for failures.
	 */
	private int status = 0; 
	private boolean offline = false;
	/**
	 * Starts true; AppInitTask reuses a pending status 1 result within the poll interval until
	 * clearPending is called.
	 */
	private boolean pending;
	private com.obnomex.p4p.billing.AppConfig mainJson;
	private ProductCatalog placesJson;
	
	private Vector<Issue> documents;
	private Issue document;

	private ProductList extras;
	/**
	 * Licence session written by finishInit when legacy payment is on.
	 */
	AppInfo session;

	private String language;
	@SuppressWarnings("unused")
	private String locale;
	/**
	 * Taken from App.nowMillis; DownloadQueueTask handles only requests stamped at or before this
	 * time.
	 */
	private long startTime;

	private ComparatorHolder unknownInfo = null;
	private OfferList bundleInfo = null;
	private ItemList priceList = null;
	private StringList priceInfo = null;
	private IssueList routeInfo = null;
	
	public InitResult(int status) {
		super();
		this.status = status;
		pending = true;
		startTime = App.getInstance().nowMillis();
		locale = Locale.getDefault().toString();
		// Without DeviceSettings, language stays null and getLocale returns null.
		if (DeviceSettings.getInstance() != null) {
			language = DeviceSettings.getInstance().getString(1, "de");
		}
	}
	
	public InitResult(int status, boolean offline) {
		this(status);
		this.offline = offline;
	}

	public final int getStatus() {
		return status;
	}
	
	public final void setStatus(int status) {
		this.status = status;
	}
	
	public final void setMainJson(com.obnomex.p4p.billing.AppConfig mainJson) {
		this.mainJson = mainJson;
	}
	
	public final void setDocument( Issue document ) {
		this.document = document;
	}
	
	public final void setPlacesJson(ProductCatalog placesJson) {
		this.placesJson = placesJson;
	}

	public final void resetUnknownInfo(ComparatorHolder unknownInfo) {
		this.unknownInfo = null;
	}

    public final void setBundleInfo(OfferList bundleInfo) {
        this.bundleInfo = bundleInfo;
    }
	
	public final void setPriceInfo(StringList priceInfo) {
		this.priceInfo = priceInfo;
	}

	public final void setExtras(ProductList extras)
	{
		this.extras = extras;
	}

	public final void setDocuments(Vector<Issue> documents)
	{
		this.documents = documents;
	}

	public final void setRouteInfo(IssueList routeInfo)
	{
		this.routeInfo = routeInfo;
	}
	public final void setPriceList(ItemList priceList) {
		this.priceList = priceList;
	}

	public final boolean isOffline() {
		return offline;
	}
	
	/**
	 * Returns the stored language from key 1 ("de" by default), not the system locale, which
	 * getLocaleName returns.
	 */
	public final String getLocale() {
		return language;
	}

	public final com.obnomex.p4p.billing.AppConfig getMainJson() {
		return mainJson;
	}

	public final ProductCatalog getPlacesJson() {
		return placesJson;
	}
	
	public final Vector<Issue> getDocuments() {
		return documents;
	}

	public final Issue getDocument() {
		return document;
	}
	
	public final ProductList getExtras() {
		return extras;
	}

	public final boolean isPending() {
		return pending;
	}
	
	public final void clearPending() {
		pending = false;
	}

	public final long getElapsedMillis() {
		return (System.currentTimeMillis() - startTime);
	}
	
	public final long getStartTime() {
		return startTime;
	}
	
	public final String getLocaleName() {
		return locale;
	}
	
	public final StringList getPriceInfo() {
		return priceInfo;
	}

	/**
	 * @return the section names of the config ("sections", a JSON array of strings); empty if
	 * there are none
	 */
	public final StringList getSections() {
		// Reserialises the main configuration's JSON and parses the array again; any failure,
		// including a null configuration, gives the empty list.
		try {
			return new StringList(new JSONObject(mainJson.getJsonString()).getJSONArray("sections").toString());
		} catch (Throwable e) {
			return new StringList();
		}
	}
}
