/*
 * Checks that the licences a coupon redeems on the local server open exactly the issues they
 * cover, in the store, in the library and in a store read back from its file, and that pending
 * billing records survive a save and a reload. Each test starts the app through ModelTestBase
 * against the one server started for this class, so records redeemed in one test are still on the
 * server for the next. redeem drives the same SessionLoadTask as the settings screen and then
 * takes the matching record from the store's entries. isFree and coupon read the app's config and
 * the server's data file, so every expectation follows that data.
 */
package com.obnomex.p4p.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.obnomex.mol.MOLApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionLoadTask;
import com.obnomex.paylib.UserSession;
import com.obnomex.stubs.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Licence records and the SubscriptionStore as the Selector that unlocks issues. */
public class LicenceTest extends ModelTestBase {

	/** Coupons are granted once per app id: a server of this class's own, dropped after it. */
	@BeforeClass
	public static void freshServer() {
		// Stopping first drops any server a previous class left running, so this class starts from
		// the server's data file; the base URL is read only after start, so the property names
		// this server.
		LocalServer.stop();
		LocalServer.start(0);
		System.setProperty("epaper.server", LocalServer.baseUrl());
	}

	@AfterClass
	public static void dropServer() {
		LocalServer.stop();
	}

	@Test
	public void licencesUnlockTheIssuesTheyCoverAlsoWhenReadBackFromTheirStore() throws Exception {
		startApp();
		ProductCatalog catalog = App.getInstance().getState().getPlacesJson();
		SubscriptionStore store = App.getInstance().getStorage();
		// without a licence only the free issues are open, by their free product
		for (Issue issue : catalog.getIssues()) {
			// A free issue is opened by its own free product alone, so getValues gives exactly one
			// entry for it and none for a paid issue.
			assertEquals(isFree(issue), store.accepts(issue));
			assertEquals(isFree(issue) ? 1 : 0, store.getValues(issue).length);
		}
		// the server's licences of this app: a period of one paper and one single issue (coupons)
		Subscription period = (Subscription) redeem(coupon(false), Subscription.class);
		PurchaseRecord single = (PurchaseRecord) redeem(coupon(true), PurchaseRecord.class);
		ProductGroup paper = catalog.getGroupById(period.getGroupId());
		Date start = period.getStartDate(), end = period.getEndDate();
		// the period holds its first moment, not its end
		assertTrue(store.hasGroupLicense(paper, start));
		assertFalse(store.hasGroupLicense(paper, new Date(start.getTime() - 1)));
		assertTrue(store.hasGroupLicense(paper, new Date(end.getTime() - 1)));
		assertFalse(store.hasGroupLicense(paper, end));
		// a paper's issue is open when free, released inside the period or bought; it names the licence
		int inside = 0, outside = 0;
		for (Issue issue : paper.getDocuments()) {
			// The same half-open rule applied to the release date, so an issue released exactly at
			// the end falls outside.
			boolean in = !issue.getReleaseDate().before(start) && issue.getReleaseDate().before(end);
			boolean bought = issue.getIssueId() == single.getIssueId();
			assertEquals(isFree(issue) || in || bought, store.accepts(issue));
			// getValues names the product ids that open the issue, so each licence must be listed
			// only for the issues it covers.
			assertEquals(in, Arrays.asList(store.getValues(issue)).contains(period.getProductId()));
			assertEquals(bought, Arrays.asList(store.getValues(issue)).contains(single.getProductId()));
			inside += in && !isFree(issue) ? 1 : 0;
			outside += !in && !isFree(issue) && !bought ? 1 : 0;
		}
		// Without at least one paid issue on each side of the period, the loop above would prove
		// nothing, so the data must hold both.
		assertTrue(inside > 0 && outside > 0);
		// the library lists exactly the open issues
		Set<Integer> open = new HashSet<Integer>(), listed = new HashSet<Integer>();
		for (Issue issue : catalog.getIssues()) {
			if (store.accepts(issue)) {
				open.add(issue.getIssueId());
			}
		}
		for (MergedIssue issue : MOLApp.getAllIssues()) {
			listed.add(issue.getIssueId());
		}
		// Sets are compared, so the library's order and any repeated issue ids do not matter.
		assertEquals(open, listed);
		// the next start (also one without network) reads the licences from the store's file
		App.getInstance().loadStorage(UserSession.getInstance().getUserId());
		assertNotSame(store, App.getInstance().getStorage());
		for (Issue issue : catalog.getIssues()) {
			assertEquals(open.contains(issue.getIssueId()), App.getInstance().getStorage().accepts(issue));
		}
	}

	@Test
	public void pendingRecordsRoundTripThroughTheStore() {
		startApp();
		SubscriptionStore store = App.getInstance().getStorage();
		// The loop keeps the last paid issue whose group has products; if the data has none, paid
		// stays null and the next line throws.
		Issue paid = null;
		for (Issue issue : App.getInstance().getState().getPlacesJson().getIssues()) {
			if (!isFree(issue) && !issue.getCatalog().getProducts().isEmpty()) {
				paid = issue;
			}
		}
		ProductGroup paper = paid.getCatalog();
		Date now = new Date();
		// what a store purchase and the print subscription check leave until the service answers
		store.addIdEntry(paid, paid.getMainProduct(), "T-1", "ctx-1", "1,49 €", "receipt-1", "sig-1");
		// A period of one day, 86400000 ms, taken from the group's first product.
		store.addPeriodEntry(paper, paper.getProducts().get(0), now, new Date(now.getTime() + 86400000L), "T-2", "ctx-2", "9,99 €", "receipt-2", "sig-2");
		// The timed entry is kept so that findPending can look it up by its group name after the
		// reload.
		TimedRecord print = store.addPendingEntry(paper, "abo", "de", now);
		// The save must succeed before the reload, or the new store would read an older file.
		assertTrue(store.save());
		// every init reads the store anew from its file
		App.getInstance().loadStorage(UserSession.getInstance().getUserId());
		SubscriptionStore read = App.getInstance().getStorage();
		assertNotSame(store, read);
		// Records are compared by index, so the store must return pending records in the same
		// order after a read; the casts below expect the period at 0 and the single purchase at 1.
		List<BillingRecord> before = store.getPendingRecords(), after = read.getPendingRecords();
		assertEquals(3, after.size());
		for (int i = 0; i < before.size(); i++) {
			BillingRecord a = before.get(i), b = after.get(i);
			assertEquals(a.getClass(), b.getClass());
			assertEquals(a.getGroupId(), b.getGroupId());
			assertEquals(a.getGroupName(), b.getGroupName());
			assertEquals(a.getStartDate(), b.getStartDate());
			assertEquals(a.getProductId(), b.getProductId());
			// A timed record is created without transaction, receipt or signature, so only the
			// shared fields are compared for it.
			if (!(a instanceof TimedRecord)) {
				assertEquals(a.getTransactionId(), b.getTransactionId());
				assertEquals(a.getContext(), b.getContext());
				assertEquals(a.getPriceLabel(), b.getPriceLabel());
				assertEquals(a.getReceipt(), b.getReceipt());
				assertEquals(a.getSignature(), b.getSignature());
			}
		}
		assertEquals(paid.getIssueId(), ((PurchaseRecord) after.get(1)).getIssueId());
		assertEquals(((Subscription) before.get(0)).getEndDate(), ((Subscription) after.get(0)).getEndDate());
		assertNotNull(read.findPending(print.getGroupName()));
		// an answered record is pending no more, also after the next read
		after.get(1).markProcessed();
		assertTrue(read.save());
		App.getInstance().loadStorage(UserSession.getInstance().getUserId());
		assertEquals(2, App.getInstance().getStorage().getPendingRecords().size());
	}

	private static boolean isFree(Issue issue) {
		// Free means the main product id begins with the configured store id.
		return issue.getMainProduct().getProductId().startsWith(com.obnomex.p4p.AppConfig.instance.storeId);
	}

	/** A coupon code of the server's data: one for a single issue, or one for a period of one paper. */
	private static String coupon(boolean single) throws Exception {
		// Read from the server's data file, relative to the working directory; the first coupon
		// with a pdfPlace whose having "documents" matches single is returned.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/app.json").toPath()), StandardCharsets.UTF_8));
		JSONArray coupons = data.getJSONArray("coupons");
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			if (c.has("pdfPlace") && c.has("documents") == single) {
				return c.getString("code");
			}
		}
		throw new AssertionError("no coupon");
	}

	/** Redeems the code (SessionLoadTask, as the settings screen) and returns the record of the kind. */
	private static BillingRecord redeem(String code, Class<?> kind) {
		// Both constructor arguments are null, so the task runs without a screen; the wait allows
		// 30 s.
		SessionLoadTask task = new SessionLoadTask(null, null);
		task.execute(code);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 30000);
		// The first record of the kind among all entries is returned, which may be one redeemed
		// earlier, since the server outlives the test.
		for (BillingRecord record : App.getInstance().getStorage().getEntries()) {
			if (kind.isInstance(record)) {
				return record;
			}
		}
		throw new AssertionError("no " + kind.getSimpleName() + " for " + code);
	}
}
