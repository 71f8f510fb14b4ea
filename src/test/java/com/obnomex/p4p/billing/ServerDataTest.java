/*
 * Reads the local server's data through the app's own parsers and request helpers: every URL in
 * the config entry answers, every country's feeds parse, each service answers what the app's
 * requests read, and a broken config entry is refused. All but the last test start the app through
 * ModelTestBase, so the state holds the parsed config entry and catalog. Requests go out through
 * HttpHelper, using the app's credentials wherever a status is checked.
 */
package com.obnomex.p4p.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppInfo;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.LicenseInfo;
import com.obnomex.p4p.P4pRequests;
import com.obnomex.p4p.PaymentsResult;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.stubs.server.LocalServer;
import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/** The local server's data as the app reads it. */
public class ServerDataTest extends ModelTestBase {

	/** The requests below leave reports on the server: the next class gets a server of its own. */
	@AfterClass
	public static void dropServer() {
		LocalServer.stop();
	}

	@Test
	public void everyUrlOfTheConfigEntryAndOfItsTemplatesAnswers() throws Exception {
		startApp();
		InitResult state = App.getInstance().getState();
		// The entry the init loaded must be the one listed under the app's display name.
		assertEquals(com.obnomex.p4p.AppConfig.instance.getDisplayName(), state.getMainJson().getAppId());
		List<String> urls = new ArrayList<String>();
		// Every string value of the entry that starts with "http" is collected, however deeply it
		// is nested.
		collectUrls(new JSONObject(state.getMainJson().getJsonString()), urls);
		String udid = DeviceSettings.getInstance().getDeviceId();
		for (String url : urls) {
			// without the parameters of its request a service may refuse, but it is there
			int code = statusOf(url.replace("%@", udid));
			// Any status other than 401, 404 or 5xx passes, so a 400 or 403 for a request without
			// its parameters still counts as answered.
			assertTrue(url + " " + code, code != 401 && code != 404 && code < 500);
		}
		// covers and files as the config's templates name them; a wrong pdf_size breaks resuming
		for (Issue issue : state.getPlacesJson().getIssues()) {
			assertEquals(200, statusOf(issue.getCoverUrl(false)));
			assertEquals(200, statusOf(issue.getCoverUrl(true)));
			assertEquals(200, statusOf(issue.getPreviewZipPath()));
			assertEquals(200, statusOf(App.createDownload(issue).getUrl()));
			// The size the catalog states must equal the length of the body downloadToFile gives
			// for the issue's zip path.
			assertEquals(issue.getPdfSize(), HttpHelper.downloadToFile(issue.getZipPath(),
					new java.io.File(App.getInstance().getCacheDir(), "issue.zip")).getBody().length());
		}
		for (ProductGroup group : state.getPlacesJson().getGroups()) {
			// Groups without a template zip are skipped.
			if (group.getTemplateZipUrl() != null) {
				assertEquals(200, statusOf(group.getTemplateZipUrl()));
			}
		}
	}

	@Test
	public void feedsOfEveryCountryParseWithTheAppsParsers() throws Exception {
		startApp();
		InitResult state = App.getInstance().getState();
		AppConfig cfg = state.getMainJson();
		for (Date date : new Date[] { cfg.getPdfPlacesJsonUpdateDate(), cfg.getCategoriesJsonUpdateDate(),
				cfg.getPdfCategoriesJsonUpdateDate(), cfg.getAvCategoriesJsonUpdateDate(),
				cfg.getAdvertisementsJsonUpdateDate(), cfg.getProductsJsonUpdateDate() }) {
			// an unreadable date would be the epoch: the cache could never tell a change
			assertTrue(date.getTime() > 0);
		}
		// The keys of countryPdfPlaceJSON are the country codes, each resolved through
		// getCountryPlace.
		Iterator<String> countries = new JSONObject(cfg.getJsonString()).getJSONObject("countryPdfPlaceJSON").keys();
		while (countries.hasNext()) {
			String cc = countries.next();
			ResourceLink link = cfg.getCountryPlace(cc);
			ProductCatalog catalog = ProductCatalog.fromJson(text(link.getCatalogUrl()), cc);
			assertFalse(catalog.getIssues().isEmpty());
			String zipped = HttpHelper.fetchZippedText(link.getPdfPlacesUrl()).getBody();
			// The zipped places feed must hold as many issues as the plain catalog feed.
			assertEquals(catalog.getIssues().size(), ProductCatalog.fromJson(zipped, cc).getIssues().size());
			// These parsers are only run: they pass as long as they throw nothing.
			ItemList.fromJson(text(link.getItemListUrl()));
			IssueList.fromJson(text(link.getIssueListUrl()));
			// StringList swallows a wrong reply into an empty list
			assertTrue(new StringList(text(link.getStringListUrl())).getValues().length > 0);
			OfferList.parse(text(link.getBundleInfoUrl()));
		}
		IssueList.fromJson(text(cfg.getPdfCategoriesJson()));
		String productsJson = text(cfg.getProductsJson());
		JSONObject first = new JSONArray(productsJson).getJSONObject(0);
		// The bundle is looked up by the first product's id, and it must cover the first pdfPlace
		// that the products feed lists for it.
		SubscriptionProduct bundle = ProductList.fromJson(productsJson, state.getPlacesJson()).findProduct(first.getString("productId"));
		assertTrue(bundle.hasPdfPlace(first.getJSONArray("pdfPlaces").getInt(0)));
	}

	@Test
	public void servicesAnswerWhatTheAppsRequestsRead() throws Exception {
		startApp();
		AppConfig cfg = App.getInstance().getState().getMainJson();
		String udid = DeviceSettings.getInstance().getDeviceId();
		String appId = DeviceSettings.getInstance().getString(11, (String) null);
		// Both services are expected to answer with the same app info, carrying the app id this
		// device has stored.
		for (String url : new String[] { cfg.getGetAppIdUrl(), cfg.getCrashreportUrl() }) {
			ServiceResponse<AppInfo> info = P4pRequests.fetchAppInfo(url, udid);
			assertTrue(info.success && info.payload.success);
			assertEquals(appId, info.payload.appId);
		}
		assertTrue(P4pRequests.getSubscriptions(cfg.getPaymentsList()).success);
		ServiceResponse<PaymentsResult> own = P4pRequests.fetchPayments(cfg.getPaymentsUrl(), appId, udid);
		assertTrue(own.success && own.payload.success);
		assertTrue(P4pRequests.fetchAppSync(cfg.getSetResetFlagUrl(), appId, udid).payload.success);
		// an app id not of this device is refused with a message the app shows
		assertNotNull(P4pRequests.fetchAppReset(cfg.getResetUrl(), appId + "0", udid).payload.error);
		assertNotNull(P4pRequests.fetchAppLogin(cfg.getLoginUrl(), appId + "0", udid).payload.error);
		// an unknown coupon opens nothing; a place without a probe period is not open
		ServiceResponse<?> coupon = P4pRequests.fetchPdfDocuments("UNBEKANNT-0");
		assertTrue(coupon.success && ((List<?>) coupon.payload).isEmpty());
		Issue paid = null;
		for (Issue issue : App.getInstance().getState().getPlacesJson().getIssues()) {
			// The loop keeps the last issue that is not yet open and has no probe period; if there
			// is none, paid stays null and the next check throws.
			if (!App.getInstance().getStorage().accepts(issue) && issue.getCatalog().getProperties().getProbePeriod() == 0) {
				paid = issue;
			}
		}
		assertFalse(P4pRequests.checkPdfPlace(paid.getGroupId(), paid.getMainProduct().getProductId()).payload.cached);
		// a purchase without the store's receipt is not activated
		ServiceResponse<LicenseInfo> buy = P4pRequests.fetchSubscription(paid.getMainProduct().getProductId(), 1,
				paid.getGroupId(), paid.getIssueId(), new Date(), null, cfg.getPaymentsBuyV2(), null, null, null, null);
		assertTrue(buy.success);
		assertFalse(buy.payload.active);
		// Even an empty download report must be acknowledged.
		assertTrue(P4pRequests.sendReport(cfg.getDownloadsReportUrl(), Collections.<Download>emptyList()).payload.done);
		assertTrue(LicenseCheck.sendReport(new int[] { paid.getGroupId() }, paid.getMainProduct().getProductId(), false));
	}

	@Test
	public void aConfigEntryLackingWhatTheParserNeedsIsRefused() throws Exception {
		// This test does not start the app: it reads the companies list directly and picks the
		// entry by the app's display name.
		String list = text(com.obnomex.p4p.AppConfig.instance.companiesUrl);
		JSONObject entry = new JSONObject(AppConfig.findByAppId(list, com.obnomex.p4p.AppConfig.instance.getDisplayName()).getJsonString());
		// without the per-country feeds the init has no catalog to load
		JSONObject broken = new JSONObject(entry.toString());
		broken.remove("countryPdfPlaceJSON");
		try {
			AppConfig.fromJson(broken.toString());
			// fail() is reached only if no JSONException was thrown; any other exception ends the
			// test as an error.
			fail();
		} catch (JSONException expected) {
		}
		// an unreadable feed date is the epoch, so that feed is fetched at every start
		broken = new JSONObject(entry.toString());
		// The value put here is not a date.
		broken.put("pdfPlacesJSONUpdate", "heute");
		assertEquals(0, AppConfig.fromJson(broken.toString()).getPdfPlacesJsonUpdateDate().getTime());
	}

	/** Every http URL among the values of the JSON tree. */
	private static void collectUrls(Object json, List<String> urls) throws JSONException {
		// Walks objects and arrays recursively; keys are never collected, only string values, so
		// "https" URLs are caught as well.
		if (json instanceof JSONObject) {
			JSONObject obj = (JSONObject) json;
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				collectUrls(obj.get(it.next()), urls);
			}
		} else if (json instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) json).length(); i++) {
				collectUrls(((JSONArray) json).get(i), urls);
			}
		} else if (json instanceof String && ((String) json).startsWith("http")) {
			urls.add((String) json);
		}
	}

	/** The HTTP status the app's authenticated client gets for the URL. */
	private static int statusOf(String url) throws IOException {
		// try-with-resources closes the response, so no connection stays open between calls.
		try (Response reply = HttpHelper.getAuthenticatedClient(com.obnomex.p4p.AppConfig.instance.authUser,
				com.obnomex.p4p.AppConfig.instance.authPassword).newCall(new Request.Builder().url(url).build()).execute()) {
			return reply.code();
		}
	}

	private static String text(String url) {
		return HttpHelper.fetchDefault(url).getBody();
	}
}
