/*
 * Model-level tests of the data behind the kiosk and the library, run through ModelTestBase's
 * startApp and refresh. They check how config and catalog map to publications, supplements,
 * issues, products and download paths, and that DataCache's cached catalog reads back equal to the
 * live one. They also check that a refresh refetches the catalog feed only after a republish, and
 * that the archive keeps a downloaded issue and flags it changed once republished. The tests
 * republish issues, so dropServer stops the server after the class.
 */
package com.obnomex.p4p.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.mol.MOLApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InitResult;
import com.obnomex.stubs.server.LocalServer;

import org.junit.AfterClass;
import org.junit.Test;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;

/** The catalog, the feed cache and the archive behind the kiosk and the library. */
public class CatalogTest extends ModelTestBase {

	/** The tests republish issues: the next class gets a server of its own. */
	@AfterClass
	public static void dropServer() {
		LocalServer.stop();
	}

	@Test
	public void configAndCatalogGivePublicationsIssuesAndProducts() {
		startApp();
		InitResult state = App.getInstance().getState();
		ProductCatalog catalog = state.getPlacesJson();
		MOLApp app = MOLApp.getInstance();
		// the kiosk shows the issues of the app's own publication
		assertSame(app.getFirstAppIssue().getDocuments(), state.getDocuments());
		// the publications offered are all but the supplements; a supplement names its paper
		int supplements = 0;
		for (ProductGroup group : catalog.getGroups()) {
			// A group is offered exactly when it is not a supplement. A supplement must have at
			// least one non-supplement group under its base name.
			assertEquals(!MOLApp.isSupplement(group), app.getIssueList().contains(group));
			if (MOLApp.isSupplement(group)) {
				supplements++;
				boolean paper = false;
				for (ProductGroup named : catalog.findGroupsByName(MOLApp.getIssueBaseName(group))) {
					paper |= !MOLApp.isSupplement(named);
				}
				assertTrue(paper);
				for (Issue issue : group.getDocuments()) {
					// Each supplement issue has the release date of the issue its parent id names.
					assertEquals(issue.getReleaseDate(), catalog.getDocumentById(issue.getParentId()).getReleaseDate());
				}
			}
		}
		assertTrue(supplements > 0);
		// an issue is free by its product's prefix; a paid one is sold by a single issue product of its date
		SimpleDateFormat day = new SimpleDateFormat("yyyy_MM_dd");
		int free = 0, paid = 0;
		for (Issue issue : catalog.getIssues()) {
			Product product = issue.findMatchingProduct();
			// Every issue's matching product is a single-issue one. The store id prefix marks free
			// products; paid ones end in the release date formatted as year_month_day with four,
			// two and two digits.
			assertEquals(PeriodKind.SINGLE, product.getPeriodType());
			if (product.getProductId().startsWith(com.obnomex.p4p.AppConfig.instance.storeId)) {
				free++;
			} else {
				paid++;
				assertTrue(product.getProductId().endsWith(day.format(issue.getReleaseDate())));
			}
			// Cover and zip paths both lie under the company's pdfplace for the issue's group, in
			// pages and files folders named by the issue id.
			String place = "/company/" + state.getMainJson().getCompanyId() + "/pdfplace/" + issue.getGroupId() + "/";
			assertTrue(issue.getCoverUrl(true).contains(place + "pages/" + issue.getIssueId() + "/"));
			assertTrue(issue.getZipPath().contains(place + "files/" + issue.getIssueId() + "/"));
			assertEquals(issue.getZipPath() + ".preview.zip", issue.getPreviewZipPath());
			// a split issue is downloaded from its first part
			boolean split = issue.isPageByPage() && issue.getCatalog().getProperties().isAvailable();
			assertEquals(split, App.createDownload(issue).getUrl().equals(issue.getZipPath().replaceAll("\\.zip$", ".1.zip")));
		}
		assertTrue(free > 0 && paid > 0);
		// the subscriptions: kind and label follow the period
		for (Product product : app.getFirstAppIssue().getProducts()) {
			// Probe products get the probe kind and a label containing the probe period. Other
			// products are MONTH at a period of 30 and YEAR at any other period.
			if (Product.isProbeId(product.getProductId())) {
				assertEquals(PeriodKind.PROBE, product.getPeriodType());
				assertTrue(product.getLabel().contains(String.valueOf(app.getFirstAppIssue().getProperties().getProbePeriod())));
			} else {
				assertEquals(product.getPeriod() == 30 ? PeriodKind.MONTH : PeriodKind.YEAR, product.getPeriodType());
				assertNotNull(product.getLabel());
			}
		}
	}

	@Test
	public void cachedCatalogReadsBackAsTheNextStartReadsIt() {
		startApp();
		ProductCatalog live = App.getInstance().getState().getPlacesJson();
		// a new start opens the cache file anew (here: the country switched away and back)
		String country = DeviceSettings.getInstance().getString(1, "de");
		DataCache.getInstance().matchesPrefix(country + "-");
		DataCache.getInstance().matchesPrefix(country);
		ProductCatalog cached = DataCache.getInstance().getCatalog();
		// A different object with equal content shows that the catalog came from the file, not
		// from the live instance.
		assertNotSame(live, cached);
		assertEquals(live.getGroups().size(), cached.getGroups().size());
		for (ProductGroup group : live.getGroups()) {
			ProductGroup back = cached.getGroupById(group.getId());
			assertEquals(group.getName(), back.getName());
			assertEquals(group.getProperties().toJson(), back.getProperties().toJson());
			assertEquals(group.getLatestDocument().getIssueId(), back.getLatestDocument().getIssueId());
			assertEquals(Product.toProductIds(group.getProducts()), Product.toProductIds(back.getProducts()));
			for (Product product : group.getProducts()) {
				// Each product's period kind must survive the round trip, looked up by its product
				// id.
				assertEquals(product.getPeriodType(), back.productByName(product.getProductId()).getPeriodType());
			}
		}
		assertEquals(live.getIssues().size(), cached.getIssues().size());
		for (Issue issue : live.getIssues()) {
			Issue back = cached.getDocumentById(issue.getIssueId());
			assertEquals(issue.getName(), back.getName());
			assertEquals(issue.getReleaseDate(), back.getReleaseDate());
			assertEquals(issue.getVersionKey(), back.getVersionKey());
			assertEquals(issue.getParentId(), back.getParentId());
			assertEquals(issue.getMainProduct().getProductId(), back.getMainProduct().getProductId());
			assertEquals(issue.getCoverUrl(false), back.getCoverUrl(false));
			assertEquals(issue.getZipPath(), back.getZipPath());
			assertEquals(issue.isPageByPage(), back.isPageByPage());
			// Licence checks must give the same answer for the cached issue as for the live one.
			assertEquals(App.getInstance().getStorage().accepts(issue), App.getInstance().getStorage().accepts(back));
		}
	}

	@Test
	public void feedCacheRefetchesTheCatalogOnlyWhenItsConfigDateChanged() throws Exception {
		startApp();
		LocalServer server = LocalServer.get();
		ProductCatalog first = App.getInstance().getState().getPlacesJson();
		String country = DeviceSettings.getInstance().getString(1, "de");
		// Only the path of the catalog URL is used to count the server's requests for the feed.
		String feed = new URL(App.getInstance().getState().getMainJson().getCountryPlace(country).getCatalogUrl()).getPath();
		int fetched = server.requests(feed).size();
		// a refresh with the same dates keeps the cached catalog
		refresh();
		assertSame(first, App.getInstance().getState().getPlacesJson());
		assertEquals(fetched, server.requests(feed).size());
		// a newer catalog date fetches it again, and the cache takes the new date
		Issue issue = first.getIssues().get(0);
		// Republishing gives the issue a newer PDF update on the server. The next refresh
		// therefore fetches the catalog again and stores the config's catalog date in DataCache.
		server.republish(issue.getIssueId());
		InitResult state = refresh();
		assertTrue(server.requests(feed).size() > fetched);
		assertNotSame(first, state.getPlacesJson());
		assertEquals(state.getMainJson().getPdfPlacesJsonUpdateDate(), DataCache.getInstance().getCatalogModified());
		assertTrue(state.getPlacesJson().getDocumentById(issue.getIssueId()).getPdfUpdate().after(issue.getPdfUpdate()));
	}

	@Test
	public void archiveMergesADownloadedIssueAndFlagsItWhenRepublished() {
		startApp();
		MOLApp app = MOLApp.getInstance();
		Issue free = null;
		for (Issue issue : App.getInstance().getState().getDocuments()) {
			// Takes the first accepted issue that is not page by page, so its download is a single
			// zip.
			if (free == null && app.getStorage().accepts(issue) && !issue.isPageByPage()) {
				free = issue;
			}
		}
		final Issue issue = free;
		// a tap on its cover in the kiosk
		assertTrue(app.downloadIssue(issue));
		waitFor(() -> App.createDownload(issue).getState() == 3, 60000);
		// Right after the download, the merged list does not flag the issue as changed.
		assertFalse(find(MOLApp.getAllIssues(), issue.getIssueId()).isChanged());
		// the publisher publishes it anew; the next init reads the archive back from its file
		LocalServer.get().republish(issue.getIssueId());
		refresh();
		Issue archived = app.getArchive().findTransaction(issue.getIssueId());
		// The archive keeps the PDF update of the downloaded copy, not the newer republished one.
		assertEquals(issue.getPdfUpdate(), archived.getPdfUpdate());
		assertTrue(app.getStorage().accepts(archived));
		// read back, it looks up its product among its group's products
		Product product = archived.findMatchingProduct();
		// The archived issue may have no matching product; if it has one, that product belongs to
		// its group's products.
		assertTrue(product == null || archived.getCatalog().getProducts().contains(product));
		for (MergedIssue merged : MOLApp.getAllIssues()) {
			// Only the republished issue is flagged changed, and the merged list shows the
			// catalog's new PDF update for it.
			assertEquals(merged.getIssueId() == issue.getIssueId(), merged.isChanged());
		}
		MergedIssue listed = find(MOLApp.getAllIssues(), issue.getIssueId());
		assertEquals(App.getInstance().getState().getPlacesJson().getDocumentById(issue.getIssueId()).getPdfUpdate(), listed.getPdfUpdate());
	}

	/**
	 * Linear search by issue id. A missing issue fails the test with its id in the message.
	 */
	private static MergedIssue find(List<MergedIssue> issues, int id) {
		for (MergedIssue issue : issues) {
			if (issue.getIssueId() == id) {
				return issue;
			}
		}
		throw new AssertionError("not listed: " + id);
	}
}
