/*
 * Holds one app's server configuration, read through getters after fromJson or findByAppId hand a
 * JSON object to parseAppConfig, which also keeps the source text so DataCache can persist it and
 * rebuild the object later. Required keys are read with getString or getInt, and a missing one
 * aborts parsing with a JSONException. Optional keys fall back to null, empty strings, empty maps,
 * epoch dates or the running app's version. Timestamps are parsed with the instance's own
 * formatter, which HtmlFileEntry reaches through its owner reference. Parsing also writes into the
 * global p4p AppConfig singleton: company id, cover and zip URL templates, and the authorized
 * flag.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig implements CacheEntry {
	private String pdfPlacesJSONUpdate;
	/**
	 * Parsed form of pdfPlacesJSONUpdate; new Date(0) when that text is missing or does not match
	 * dateFormat. The other *UpdateDate fields follow the same rule.
	 */
	private Date pdfPlacesJSONUpdateDate;
	private String pubPdfPlacesJSON;
	private String pubPdfPlacesJSONZIP;
	private String productsJSON;
	private String productsJSONUpdate;
	private Date productsJSONUpdateDate;
	private String pushServerUrl;
	private String registerDeviceUrl;
	private String unregisterDeviceUrl;
	private String updateText;
	private String minAndroidAppVersion, minKindleAppVersion, minBlackberryAppVersion;
	private String settingsJson;
	private PlatformSettings settingsPerPlatform;
	private String appStoreLink, androidStoreLink, kindleStoreLink, blackberryStoreLink;
	private String advertisementsJSON;
	private String advertisementsJSONUpdate;
	private Date advertisementsJSONUpdateDate;
	private String appId;
	private String categoriesJSON;
	private String categoriesJSONUpdate;
	private Date categoriesJSONUpdateDate;
	private int companyId;
	private String companyName;
	private String couponCheck;
	private String crashreportUrl;
	private String getAppIdUrl;
	private String minVersion;
	private String paymentsBuyV2;
	private String paymentsProbeAbo;
	private String paymentsList;
	private int renderTimeout;
	private String resetAppIdUrl;
	private String setResetFlagUrl;
	private int topTitleLimit;
	private String pdfCategoriesJSON;
	private String pdfCategoriesJSONUpdate;
	private Date pdfCategoriesJSONUpdateDate;
	private String androidPricesCsvModified;
	private String androidPricesCsvUrl;
	private String avCategoriesJSONUpdate;
	private Date avCategoriesJSONUpdateDate;
	private String richmediaIconsZipModified;
	private String richmediaIconsZipUrl;
	private String avTemplateZipModified;
	/**
	 * avTemplateZipModified as epoch milliseconds; 0 when the key is absent or its text does not
	 * parse.
	 */
	private long avTemplateZipModifiedMillis;
	private String avTemplateZipAndroidUrl;
	/**
	 * The exact text this config was parsed from. For fromJson it is the whole document; for
	 * findByAppId it is only the matching array element. DataCache.save persists it and
	 * DataCache.getConfig reparses it.
	 */
	private String jsonString;
	private boolean ratePopup;
	private String openIssueCollectorUrl;
	private String jtsvAboServerUrl;
	private boolean inAppMsg;
	private String inAppMessages;
	private String inAppMessagesConfirm;
	private String akamaiUrl;
	/**
	 * One ResourceLink per key of countryPdfPlaceJSON; getCountryPlace returns null for a key that
	 * is not present.
	 */
	private HashMap<String, ResourceLink> countryPlaces;
	/**
	 * Raw filesHTML object, or null when the config has none.
	 */
	private JSONObject filesHtml;
	private String privacyUrl, privacyModified;
	private String impressumUrl, impressumModified;
	/**
	 * Key/value pairs copied from feedbackEmailAndroid, or from feedbackEmail when the
	 * Android-specific object is absent.
	 */
	private HashMap<String, String> feedbackEmail;
	/**
	 * One entry per filesHTML key, in key iteration order. It is empty when filesHTML is absent.
	 * When an entry fails to parse, it holds only the entries read before that one.
	 */
	private List<HtmlFileEntry> htmlFiles;

	/**
	 * Per-instance formatter for every timestamp of this config. HtmlFileEntry parses with it too,
	 * so each config and its HTML entries share one formatter.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * Entries of the optional parameters object. parseAppConfig always creates the map, so the
	 * parameter getters look up keys in an empty map rather than a null one.
	 */
	private HashMap<String, String> parameters;
	private HashMap<String, String> urls, properties;
	private String features;
	private String externalAbo;
	private String downloadsReportUrl;
	private HelloMessages helloMessages;

	public HashMap<String, String> getFeedbackEmail() {
		return feedbackEmail;
	}

	public String getImpressumUrl() {
		return impressumUrl;
	}

	public String getImpressumModified() {
		return impressumModified;
	}

	public String getPrivacyUrl() {
		return privacyUrl;
	}

	public String getPrivacyModified() {
		return privacyModified;
	}

	public String getUnregisterDeviceUrl() {
		return unregisterDeviceUrl;
	}
	
	public String getUpdateText() {
		return updateText;
	}

	public String getMinAndroidAppVersion() {
		return minAndroidAppVersion;
	}

	public String getSettingsJson() {
		return settingsJson;
	}

	public PlatformSettings getSettingsPerPlatform() {
		return settingsPerPlatform;
	}

	/**
	 * Returns the epoch timestamp text when the config lacks androidPricesCsvModified.
	 */
	public String getPricesCsvModified() {
		return androidPricesCsvModified;
	}
	
	/**
	 * Null when the config has no androidPricesCsvUrl key.
	 */
	public String getAndroidPricesCsvUrl() {
		return androidPricesCsvUrl;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}
	
	/** The "urls" map (e.g. Articles, Bookmarks); empty when the config has none. */
	public HashMap<String, String> getUrls() {
		return urls;
	}

	/** The "properties" map (e.g. GlobalSearch); empty when the config has none. */
	public HashMap<String, String> getProperties() {
		return properties;
	}

	/** The "features" JSON array as text, or null. */
	public String getFeatures() {
		return features;
	}

	/** Registers this device to an entered app id (CodeLookupTask). */
	public String getPaymentsUrl() {
		return registerDeviceUrl;
	}

	/** Unregisters all devices of the app id (FlagCheckTask). */
	public String getLoginUrl() {
		return unregisterDeviceUrl;
	}

	public String getAboReportUrl() {
		return jtsvAboServerUrl;
	}

	public String getCrashreportUrl() {
		return crashreportUrl;
	}

	public String getExternalAbo() {
		return externalAbo;
	}
	
	public String getDownloadsReportUrl() {
		return downloadsReportUrl;
	}

	public HelloMessages getHelloMessages() {
		return helloMessages;
	}

	public String getRichmediaIconsZipModified() {
		return richmediaIconsZipModified;
	}

	public String getRichmediaIconsZipUrl() {
		return richmediaIconsZipUrl;
	}

	public long getAvTemplateZipModifiedMillis() {
		return avTemplateZipModifiedMillis;
	}

	public String getAvTemplateZipAndroidUrl() {
		return avTemplateZipAndroidUrl;
	}

	public boolean isInAppMsg() { return inAppMsg; }

	public String getInAppMessages() {
		return inAppMessages;
	}

	public String getInAppMessagesConfirm() { return inAppMessagesConfirm; }

	public String getJsonString() {
		return jsonString;
	}

	public String getAkamaiUrl() {
		return akamaiUrl;
	}

	/**
	 * Reads the googleSubsConfig entry of the parameters map; null when that entry is absent. The
	 * gpIgnoredProds and gpProductMapping getters below work the same way.
	 */
	public String getGoogleSubsConfig() {
		return parameters.get("googleSubsConfig");
	}

	public ResourceLink getCountryPlace(String code) {
		return countryPlaces.get(code);
	}

	public String getAndroidStoreLink() {
		return androidStoreLink;
	}


	public String getGpIgnoredProds() { return parameters.get("gpIgnoredProds"); }

	public String getGpProductMapping() { return parameters.get("gpProductMapping"); }

	public List<HtmlFileEntry> getHtmlFiles() {
		return htmlFiles;
	}

	public String getOpenIssueCollectorUrl() {
		return openIssueCollectorUrl;
	}

	public String getAdvertisementsJsonUpdate() {
		return advertisementsJSONUpdate;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Date getAdvertisementsJsonUpdateDate() {
		return advertisementsJSONUpdateDate;
	}

	public String getAppId() {
		return appId;
	}
	
	public String getCategoriesJsonUpdate() {
		return categoriesJSONUpdate;
	}
	
	public Date getCategoriesJsonUpdateDate() {
		return categoriesJSONUpdateDate;
	}
	
	public String getPdfCategoriesJsonUpdate() {
		return pdfCategoriesJSONUpdate;
	}
	
	public Date getPdfCategoriesJsonUpdateDate() {
		return pdfCategoriesJSONUpdateDate;
	}

	public String getPdfCategoriesJson() {
		return pdfCategoriesJSON;
	}
	
	public String getAvCategoriesJsonUpdate() {
		return avCategoriesJSONUpdate;
	}

	public Date getAvCategoriesJsonUpdateDate() {
		return avCategoriesJSONUpdateDate;
	}
	
	public int getCompanyId() {
		return companyId;
	}

	public String getCouponCheck() {
		return couponCheck;
	}

	public String getGetAppIdUrl() {
		return getAppIdUrl;
	}

	public String getSetResetFlagUrl() {
		return setResetFlagUrl;
	}

	public String getResetUrl() {
		return resetAppIdUrl;
	}

	public String getPaymentsBuyV2() {
		return paymentsBuyV2;
	}
	
	public String getPdfPlacesJsonUpdate() {
		return pdfPlacesJSONUpdate;
	}
	
	public Date getPdfPlacesJsonUpdateDate() {
		return pdfPlacesJSONUpdateDate;
	}

	public String getPaymentsList() {
		return paymentsList;
	}

	public String getPaymentsProbeAbo() {
		return paymentsProbeAbo;
	}
	
	public String getProductsJson() {
		return productsJSON;
	}
	
	public String getProductsJsonUpdate() {
		return productsJSONUpdate;
	}
	
	public Date getProductsJsonUpdateDate() {
		return productsJSONUpdateDate;
	}
	
	
	public String getPushServerUrl() {
		return pushServerUrl;
	}
	
	public String getRegisterDeviceUrl() {
		return registerDeviceUrl;
	}

	/**
	 * Writes nothing. DataCache.save checks for AppConfig before falling back to write, and stores
	 * getJsonString instead.
	 */
	@Override
	public void write(DataOutput out) {
	}

	@Override
	public String toString() {
		// Configs built by the parse methods always carry their source text, so "noData" appears
		// only for an instance created some other way.
		return jsonString != null ? jsonString : "noData";
	}

	/**
	 * Parses content as a JSON array and builds the config from the first element whose appId
	 * equals the given id. Elements without an appId are skipped, and a null id matches nothing.
	 * Returns null when no element matches. A malformed array, or a matching element that lacks a
	 * required key, throws JSONException. The stored source text is only that element's JSON.
	 */
	public static AppConfig findByAppId(String content,String appId) throws JSONException {
		AppConfig app = null;
		JSONArray apps = new JSONArray(content);
		for (int i=0;i<apps.length();i++) {
			JSONObject jApp = apps.getJSONObject(i);
			if (jApp.has("appId") && jApp.getString("appId").equals(appId)) {
				app = parseAppConfig(jApp, jApp.toString());
				break;
			}
		}
		return app;
	}

	/**
	 * Keeps the caller's text unchanged as jsonString, so a later save and reload reparses the
	 * same document.
	 */
	public static AppConfig fromJson(String json) throws JSONException {
		return parseAppConfig(new JSONObject(json), json);
	}
	
	/** The string values of an optional JSON object; empty for null. */
	private static HashMap<String, String> optStringMap(JSONObject obj) throws JSONException {
		HashMap<String, String> map = new HashMap<>();
		if (obj != null) {
			for (Iterator<String> itr = obj.keys(); itr.hasNext();) {
				String k = itr.next();
				map.put(k, obj.getString(k));
			}
		}
		return map;
	}

	/**
	 * Reads the keys in a fixed order. A missing required key throws partway through, after
	 * earlier steps have already written to the global p4p AppConfig. For example, the company id
	 * and URL templates are set before companyName is read.
	 */
	private static AppConfig parseAppConfig(JSONObject object, String jsonString) throws JSONException {
		AppConfig cfg = new AppConfig();
		cfg.jsonString =  jsonString;

		cfg.countryPlaces = new HashMap<>();

		cfg.advertisementsJSON = object.getString("advertisementsJSON");
		
		cfg.advertisementsJSONUpdate = object.getString("advertisementsJSONUpdate");		
		// A missing or malformed update text becomes new Date(0) instead of failing the whole
		// config; every *Update date below uses the same pattern.
		try {
			cfg.advertisementsJSONUpdateDate = cfg.dateFormat.parse(cfg.advertisementsJSONUpdate);
		} catch (Throwable e) {
			cfg.advertisementsJSONUpdateDate = new Date(0);
		}
		
		cfg.appId = object.getString("appId");

		cfg.categoriesJSON = object.getString("categoriesJSON");

		cfg.categoriesJSONUpdate = object.getString("categoriesJSONUpdate");
		try {
			cfg.categoriesJSONUpdateDate = cfg.dateFormat.parse(cfg.categoriesJSONUpdate);
		} catch (Throwable e) {
			cfg.categoriesJSONUpdateDate = new Date(0);
		}

		cfg.pdfCategoriesJSON = object.getString("pdfCategoriesJSON");
		
		cfg.pdfCategoriesJSONUpdate = object.getString("pdfCategoriesJSONUpdate");		
		try {
			cfg.pdfCategoriesJSONUpdateDate = cfg.dateFormat.parse(cfg.pdfCategoriesJSONUpdate);
		} catch (Throwable e) {
			cfg.pdfCategoriesJSONUpdateDate = new Date(0);
		}
		
		// not every server variant provides this entry
		cfg.avCategoriesJSONUpdate = object.optString("avCategoriesJSONUpdate");		
		// optString returns an empty string when the key is absent; that fails to parse, so the
		// date becomes epoch.
		try {
			cfg.avCategoriesJSONUpdateDate = cfg.dateFormat.parse(cfg.avCategoriesJSONUpdate);
		} catch (Throwable e) {
			cfg.avCategoriesJSONUpdateDate = new Date(0);
		}

		cfg.companyId = object.getInt("companyId");
		// Side effect: parsing a config rewrites global URL templates in p4p.AppConfig from the
		// company id, so the order matters; baseUrl must already be set.
		com.obnomex.p4p.AppConfig.instance.sessionId = cfg.companyId;
		// Template placeholders are filled later with String.format, e.g. format(largeCoverUrlFormat, 5, 12,
		// 12) gives a cover path for place 5, page set 12.
		com.obnomex.p4p.AppConfig.instance.largeCoverUrlFormat =com.obnomex.p4p.AppConfig.instance.baseUrl+"/pdf/published/company/"+com.obnomex.p4p.AppConfig.instance.sessionId+"/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
		// Uses the same prefix as the large cover template and differs only in the file name. The
		// zip template takes two numbers and one string.
		com.obnomex.p4p.AppConfig.instance.smallCoverUrlFormat =com.obnomex.p4p.AppConfig.instance.baseUrl+"/pdf/published/company/"+com.obnomex.p4p.AppConfig.instance.sessionId+"/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
		com.obnomex.p4p.AppConfig.instance.zipUrlFormat =com.obnomex.p4p.AppConfig.instance.baseUrl+"/pdf/published/company/"+com.obnomex.p4p.AppConfig.instance.sessionId+"/pdfplace/%d/files/%d/%s";

		cfg.companyName = object.getString("companyName");

		cfg.couponCheck = object.getString("couponCheck");

		cfg.crashreportUrl = object.getString("crashreportURL");

		cfg.getAppIdUrl = object.getString("getAppIdUrl");

		cfg.minVersion = object.getString("minVersion");

		cfg.paymentsBuyV2 = object.getString("paymentsBuyV2");

		cfg.paymentsList = object.getString("paymentsList");

		cfg.paymentsProbeAbo = object.getString("paymentsProbeAbo");

		cfg.pdfPlacesJSONUpdate = object.getString("pdfPlacesJSONUpdate");
		try {
			cfg.pdfPlacesJSONUpdateDate = cfg.dateFormat.parse(cfg.pdfPlacesJSONUpdate);
		} catch (Throwable e) {
			cfg.pdfPlacesJSONUpdateDate = new Date(0);
		}

		cfg.productsJSON = object.getString("productsJSON");

		cfg.productsJSONUpdate = object.getString("productsJSONUpdate");
		try {
			cfg.productsJSONUpdateDate = cfg.dateFormat.parse(cfg.productsJSONUpdate);
		} catch (Throwable e) {
			cfg.productsJSONUpdateDate = new Date(0);
		}

		cfg.pubPdfPlacesJSON = object.getString("pubPdfPlacesJSON");

		cfg.pubPdfPlacesJSONZIP = object.getString("pubPdfPlacesJSONZIP");

		cfg.pushServerUrl = object.getString("pushServerUrl");

		// False when the key is absent.
		cfg.ratePopup = object.optBoolean("ratePopup", false);

		cfg.registerDeviceUrl = object.getString("registerDeviceUrl");

		cfg.renderTimeout = object.getInt("renderTimeout");

		cfg.topTitleLimit = object.getInt("topTitleLimit");

		cfg.unregisterDeviceUrl = object.getString("unregisterDeviceUrl");

		cfg.updateText = object.getString("updateText");
		// Legal page links and their modified texts are optional and stay null when absent.
		cfg.impressumUrl = object.optString("impressumUrl", null);
		cfg.impressumModified = object.optString("impressumModified", null);
		cfg.privacyUrl = object.optString("privacyUrl", null);
		cfg.privacyModified = object.optString("privacyModified", null);

		cfg.filesHtml = object.optJSONObject("filesHTML");
		// The list is created before the loop so it is never left null. If filesHTML is absent,
		// keys() on null throws and is caught here. If an entry's modified time fails to parse,
		// the loop stops there and keeps the entries already added.
		try {
			cfg.htmlFiles = new ArrayList<>();
			for (Iterator<String> itr = cfg.filesHtml.keys() ; itr.hasNext() ;) {
				String k = itr.next();
				HtmlFileEntry entry = new HtmlFileEntry(cfg, k, cfg.filesHtml.getJSONObject(k));
				cfg.htmlFiles.add(entry);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		cfg.setResetFlagUrl = object.getString("setResetFlagUrl");


		cfg.resetAppIdUrl = object.getString("resetAppIdUrl");

		cfg.jtsvAboServerUrl = object.optString("jtsvAboServerUrl", null);
		cfg.inAppMsg = object.optBoolean("inAppMsg", false);

		// in case no in app messages available keep current
		cfg.inAppMessages = object.optString("inAppMessages", null);
		cfg.inAppMessagesConfirm = object.optString("inAppMessagesConfirm", null);
			
		// Created even without a parameters object, so later lookups find an empty map.
		cfg.parameters = new HashMap<>();

		if(object.has("parameters")) {
			JSONObject obj = object.getJSONObject("parameters");
			for (Iterator<String> itr=obj.keys(); itr.hasNext();) {
				String k = itr.next();
				String v = obj.getString(k);
				cfg.parameters.put(k, v);
			}
		}

		// When minAndroidAppVersion is missing, and also when it is empty (next check), the
		// running app's own version from the global p4p AppConfig is used.
		try {
			cfg.minAndroidAppVersion = object.getString("minAndroidAppVersion");
		}catch(JSONException e){
			App.get().getApplicationContext();
			cfg.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersion();
		}
		if (cfg.minAndroidAppVersion.length() == 0) {
			App.get().getApplicationContext();
			cfg.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersion();
		}

		try {
			cfg.minKindleAppVersion = object.getString("minKindleAppVersion");
		}catch(JSONException e){
			App.get().getApplicationContext();
			cfg.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersion();
		}
		if (cfg.minKindleAppVersion.length() == 0) {
			App.get().getApplicationContext();
			cfg.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersion();
		}

		// optString gives an empty string for an absent key, so the length check covers both the
		// missing and the empty case.
		cfg.minBlackberryAppVersion = object.optString("minBlackberryAppVersion");
		if (cfg.minBlackberryAppVersion == null || cfg.minBlackberryAppVersion.length() == 0) {
			App.get().getApplicationContext();
			cfg.minBlackberryAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersion();
		}

		// An absent settings key gives an empty string, which PlatformSettings.fromJson cannot
		// parse, leaving settingsPerPlatform null.
		cfg.settingsJson = object.optString("settings");

		cfg.settingsPerPlatform = PlatformSettings.fromJson(cfg.settingsJson);

		// Each store link becomes an empty string, not null, when its key is absent.
		try {
			cfg.appStoreLink = object.getString("appStoreLink");
		}catch(JSONException e){
			cfg.appStoreLink = "";
		}

		try {
			cfg.androidStoreLink = object.getString("androidStoreLink");
		}catch(JSONException e){
			cfg.androidStoreLink = "";
		}

		try {
			cfg.kindleStoreLink = object.getString("kindleStoreLink");
		}catch(JSONException e){
			cfg.kindleStoreLink = "";
		}

		try {
			cfg.blackberryStoreLink = object.getString("blackberryStoreLink");
		}catch(JSONException e){
			cfg.blackberryStoreLink = "";
		}

		// Without the key, the modified text defaults to the epoch timestamp string in the same
		// format as the other dates.
		cfg.androidPricesCsvModified = object.has("androidPricesCsvModified")?object.getString("androidPricesCsvModified"):"1970-01-01 00:00:00";
		cfg.androidPricesCsvUrl = object.has( "androidPricesCsvUrl" ) ? object.getString( "androidPricesCsvUrl" ) : null;

		// Both maps are empty, not null, when their objects are absent.
		cfg.urls = optStringMap(object.optJSONObject("urls"));
		cfg.properties = optStringMap(object.optJSONObject("properties"));
		final JSONArray featureArray = object.optJSONArray("features");
		// Kept as JSON text; null when features is absent or is not an array.
		cfg.features = featureArray == null ? null : featureArray.toString();

		cfg.externalAbo = object.optString("externalAbo", null);
		cfg.downloadsReportUrl = object.optString("downloadsReportUrl", null);

		// Sets the global authorized flag only when downloadsReportUrl is present and non-empty;
		// an empty string or a missing key gives false.
		com.obnomex.p4p.AppConfig.instance.setAuthorized(cfg.downloadsReportUrl != null && cfg.downloadsReportUrl.length()>0);

		// messageActive defaults to 0, so only a positive value enables the message; 1 gives true,
		// while 0 or a missing key gives false.
		final boolean hasMessage = object.optInt( "messageActive", 0 ) > 0;

		cfg.helloMessages = HelloMessages.fromJson(object.optJSONObject("helloMessages"), hasMessage);

		// countryPdfPlaceJSON is required; getJSONObject throws when it is absent. Each key maps
		// to an array of link objects.
		final JSONObject pdfObject = object.getJSONObject( "countryPdfPlaceJSON" );
		for ( Iterator<String> it = pdfObject.keys(); it.hasNext(); ) {
			final ResourceLink item = new ResourceLink(cfg);

			final String key = it.next();
			final JSONArray linkObjects = pdfObject.getJSONArray( key );

			// Every array element writes into the same item, so the links of the last element are
			// what remain. An empty array adds no entry for that key.
			for ( int i = 0; i < linkObjects.length(); i++ ) {
				final JSONObject linkObject = linkObjects.getJSONObject( i );

				item.pubPdfPlacesJsonZip = linkObject.getString("pubPdfPlacesJSONZIP");
				item.advertisementsJson = linkObject.getString("advertisementsJSON");
				item.pubPdfPlacesJson = linkObject.getString("pubPdfPlacesJSON");
				item.categoriesJson = linkObject.getString("categoriesJSON");
				item.pdfCategoriesJson = linkObject.getString("pdfCategoriesJSON");
				item.avCategoriesJson = linkObject.optString("avCategoriesJSON");

				cfg.countryPlaces.put( key, item );
			}
		}
		
			JSONObject obj = null;
			
			App.get();
			App.isSandbox();
			App.get();
			App.isAmazonBuild();
			
			// The Android-specific feedback object wins when both keys are present.
			if (object.has("feedbackEmailAndroid")) {
				obj = object.getJSONObject("feedbackEmailAndroid"); 
			} else if (object.has("feedbackEmail"))
					 obj = object.getJSONObject("feedbackEmail");

		cfg.feedbackEmail = new HashMap<String, String>();
		for(Iterator<String> it = obj.keys(); it.hasNext();){
			final String key = it.next();
			final String value = obj.getString(key);
			cfg.feedbackEmail.put(key, value);
		}

			// If either richmedia key is missing, both values are set to null together, so callers
			// see both values or neither.
			try {
				cfg.richmediaIconsZipModified = object.getString("richmediaIconsZipModified");
				cfg.richmediaIconsZipUrl = object.getString("richmediaIconsZipUrl");
			}catch(Throwable e){
				cfg.richmediaIconsZipModified = null; cfg.richmediaIconsZipUrl = null;
			}

			cfg.avTemplateZipModified = object.optString("avTemplateZipModified", null);
			// A missing modified value (null) or text outside the pattern makes parse throw, which
			// leaves the timestamp at 0 milliseconds.
			try {
				cfg.avTemplateZipModifiedMillis = cfg.dateFormat.parse(cfg.avTemplateZipModified).getTime();
			} catch (Throwable e) {
				cfg.avTemplateZipModifiedMillis = 0;
			}
			cfg.avTemplateZipAndroidUrl = object.optString("avTemplateZipAndroidUrl", null);
			App.get();
			App.isSandbox();
			
			// fall back to the platform independent template
			if(cfg.avTemplateZipAndroidUrl == null)
			cfg.avTemplateZipAndroidUrl = object.optString("avTemplateZipUrl", null);
		
			// An empty string when the key is absent.
			cfg.akamaiUrl = object.optString("akamaiUrl");

			// Null when the key is absent.
			cfg.openIssueCollectorUrl = object.optString("openIssueCollectorUrl", null);

		return cfg;
	}
}
