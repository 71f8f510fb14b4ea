/*
 * Application class that sets up the shared app. createConfig builds the AppConfig from
 * AppSettings.current, sets global AppConfig flags, the storage root and the bitmap cache, and
 * registers the PDF activities. When purchases are applied with no item groups, it starts a page
 * load for the first group with a latest document and a probe product. finishState pools every
 * group's documents, sorts them by date, and makes the first one current. As a Selector it accepts
 * every issue and gives each the single fixed app id.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.ItemGroup;
import com.obnomex.p4p.PageLoadTask;
import com.obnomex.p4p.ProfileSyncTask;
import com.obnomex.p4p.billing.BillingStore;
import com.obnomex.p4p.billing.DialogTexts;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.PeriodKind;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.billing.Selector;
import com.obnomex.p4p.billing.SubscriptionStore;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.media.DirectoryProvider;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfActivityRegistry;
import com.obnomex.resources.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements Selector {

	/**
	 * One entry, the prefix joined to the name; getValues returns this same array for every issue.
	 */
	private final static String[] appIds = new String[] { "free-" + "P4PDemoAndroid" };

	@Override
	protected final AppConfig createConfig() {

		// Must run first, because every value below is read from AppSettings.current.
		AppSettings.load(this);
		Object session = AppConfig.session;
		String applicationId = AppSettings.current.applicationId;
		String appVersion = AppSettings.current.appVersion;
		String userAgentName = AppSettings.current.userAgentName;
		String keySeedA = AppSettings.current.keySeedA;
		String authUser = AppSettings.current.authUser;
		String authPassword = AppSettings.current.authPassword;
		String storeUrl = AppSettings.current.storeUrl;
		String baseUrl = AppSettings.current.baseUrl;
		int pollSeconds = AppSettings.current.pollSeconds;
		String helpUrl = AppSettings.current.helpUrl;
		String imprintUrl = AppSettings.current.imprintUrl;
		String keySeedB = AppSettings.current.keySeedB;
		String keySeedC = AppSettings.current.keySeedC;
		String termsUrl = AppSettings.current.termsUrl;
		String faqUrl = AppSettings.current.faqUrl;
		String shareText = AppSettings.current.shareText;
		String restorePrefix = AppSettings.current.restorePrefix;

		AppConfig config = new AppConfig(applicationId, appVersion, userAgentName,
				keySeedA,
				authUser,
				authPassword,
				baseUrl,
				pollSeconds,
				helpUrl,
				imprintUrl,
				keySeedB,
				keySeedC,
				restorePrefix,
				null);

		config.setDisplayName(AppSettings.current.displayName);
		config.lastMessage=AppSettings.current.lastMessage;
		config.hasError=AppSettings.current.hasError;

		// modify settings here
		

		AppConfig.useLegacyPayment = true;

		// These are static fields, so they apply process-wide, not only to this config.
		AppConfig.purchaseInProgress = false;
		AppConfig.syncing = false;
		AppConfig.demoMode = false;
		AppConfig.offlineMode = true;
		AppConfig.formatVersion = 10;

		// the path to the kiosk directory
		File kioskDir = this.getExternalFilesDir(null);
		// Issue files go in a .zips folder under the app-specific external files directory.
		DirectoryProvider.setRootDirectory(new File(kioskDir, ".zips"));

		// initialize BitmapCache
		BitmapCache.initialize(getApplicationContext());



		// PdfReaderActivity is the reader, with the index, article and HTML5 activities registered
		// alongside it before the config is returned.
		PdfActivityRegistry builder = new PdfActivityRegistry(this, PdfReaderActivity.class);
		builder.setOverviewActivityClass(PdfIndexActivity.class);
		builder.setArticleActivityClass(PdfArticleViewActivity.class);
		builder.setHtml5ActivityClass(PdfHTML5Activity.class);
		builder.register();

		return config;
	}

	@Override
	public final synchronized boolean applyPurchases(List<ItemGroup> groups, InitResult voucherState, SubscriptionStore storage, BillingStore vouchersStorage,
			boolean hasSecureStorage,
			boolean isInitialApply) {

		// The superclass result is returned unchanged; the steps below add only side effects.
		boolean result = super.applyPurchases(groups, voucherState, storage, vouchersStorage, hasSecureStorage, isInitialApply);

		// With no groups, the first product group that has a latest document and a probe product
		// with a positive probe period starts one PageLoadTask. break outer stops after that first
		// match.
		if (groups.isEmpty()) {
			List<ProductGroup> products = this.getState().getPlacesJson().getGroups();
			outer: for (ProductGroup pg : products) {
				if (pg.getLatestDocument() != null) {
					for (Product product : pg.getProducts()) {
						if (product.getPeriodType() == PeriodKind.PROBE && pg.getProperties().getProbePeriod() > 0) {
							new PageLoadTask(pg, null, new ArticleDownloadCallback(this, pg)).execute(product.getProductId());
							break outer;
						}
					}
				}
			}
		}
		// Added on every call, whether groups was empty or not.
		storage.addTagProvider(this);
		return result;
	}

	@Override
	public final InitResult finishState(InitResult state) {
		// For example, groups holding 2 and 3 issues give a sorted vector of 5, and element 0
		// becomes current. If groups exist but hold no documents, the current document is null.
		// With no groups, only an empty list is set and the current document is left as it was.
		if (state.getPlacesJson().getGroups().size() > 0) {
			Vector<Issue> combination = new Vector<Issue>();
			for (ProductGroup placeInfo : state.getPlacesJson().getGroups()) {
				combination.addAll(placeInfo.getDocuments());
			}
			Collections.sort(combination, Issue.dateComparator);
			if (combination.size() > 0) {
				state.setDocument(combination.get(0));
			}
			else {
				state.setDocument(null);
			}
			state.setDocuments(combination);
		}
		else {
			state.setDocuments(new Vector<Issue>());
		}

		// Runs for every state, after the documents are set.
		BitmapCache.getInstance().loadAll(null);

		return state;
	}

	@Override
	public final boolean accepts(Issue issue) {
		return true;
	}

	@Override
	public final String[] getValues(Issue issue) {
		return appIds;
	}

	@Override
	public final void onStatus(boolean connected) {
		// Any status callback closes the loading dialog. A state status of 3 is changed to 1 and
		// the state rebuilt.
		this.getActivity().onLoadEnd();
		if (this.getState().getStatus() == 3) {
			this.getState().setStatus(1);
			this.rebuildState();
		}
	}

	@Override
	public final String getResourceString(int index) {
		// Every index yields the same settings string.
		return AppSettings.current.resourceString;
	}

	@Override
	public final synchronized void setAppId(String appId) {
		// Starts a profile sync on the current state, whatever appId is passed.
		new ProfileSyncTask(this.getState()).execute((Void) null);
	}

	@Override
	public final DialogTexts createDialogTexts() {
		return new DialogTexts(getText(Strings.dialog_title), getText(Strings.dialog_message), getText(Strings.dialog_positive), getText(Strings.dialog_negative), getText(Strings.dialog_neutral), getText(Strings.dialog_retry), getText(Strings.dialog_close));
	}
}
