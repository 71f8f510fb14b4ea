/*
 * Checks the trial flow on first start: the app asks the server's probe endpoint once for a trial
 * product and stores the answer as a Subscription record. The test finds the trial product in the
 * init's places JSON and waits until storage holds a record for it. It then compares the logged
 * request and the record's dates, and makes sure a later init sends no second request.
 */
package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.billing.BillingRecord;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.PeriodKind;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.billing.Subscription;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class ProbeCheckTest extends PdfTestBase {

	/**
	 * The path under which LocalServer logs probe requests; requests(PROBE) returns each request's
	 * parameter map in order.
	 */
	private static final String PROBE = "/p4p/payments/probe";

	/** The server remembers which device took a trial: a fresh one for each test. */
	@Before
	public void freshServer() {
		// Restarts on the same port so the app's base URL stays valid, while the server's trial
		// memory and request log start empty.
		int port = LocalServer.get().getPort();
		LocalServer.stop();
		LocalServer.start(port);
	}

	private static Subscription trialOf(Product product) {
		// Returns the first Subscription with the product's id, or null until one is stored, which
		// is what the wait below polls on.
		for (BillingRecord r : App.getInstance().getStorage().getEntries()) {
			if (r instanceof Subscription && product.getProductId().equals(r.getProductId())) {
				return (Subscription) r;
			}
		}
		return null;
	}

	@Test
	public void firstStartAsksTheServerOnceAndRegistersTheTrialFromTheLatestIssue() {
		startKiosk();
		// the first publication with a latest issue and a trial product of a trial period
		ProductGroup group = null;
		Product probe = null;
		for (ProductGroup pg : App.getInstance().getState().getPlacesJson().getGroups()) {
			for (Product p : pg.getProducts()) {
				// probe == null keeps the first match. If nothing matches, probe stays null and
				// the test fails below with a NullPointerException.
				if (probe == null && pg.getLatestDocument() != null && p.getPeriodType() == PeriodKind.PROBE
						&& pg.getProperties().getProbePeriod() > 0) {
					group = pg;
					probe = p;
				}
			}
		}
		// probe is reassigned in the loop, so the lambda needs a copy that never changes.
		Product trialProduct = probe;
		waitFor(() -> trialOf(trialProduct) != null, 30000);
		Map<String, String> asked = LocalServer.get().requests(PROBE).get(0);
		assertEquals(probe.getProductId(), asked.get("product_id"));
		assertEquals(String.valueOf(group.getId()), asked.get("pdf_place_id"));

		// from the latest issue's day until the trial days after the server's answer
		Subscription trial = trialOf(probe);
		assertTrue(trial.getTransactionId().startsWith("android.probeAbo." + group.getKey() + "."));
		Issue latest = group.getLatestDocument();
		assertEquals(latest.getReleaseDate(), trial.getStartDate());
		// (to the day: the answers carry the server's dates)
		long days = (trial.getEndDate().getTime() - System.currentTimeMillis()) / (24 * 3600 * 1000L);
		int period = group.getProperties().getProbePeriod();
		assertTrue(days == period || days == period - 1);
		assertTrue(App.getInstance().getStorage().accepts(latest));

		// the next init finds the trial among the device's purchases and asks no more
		Recorder done = new Recorder("evAppInitDone");
		// Keeps the current result so the wait ignores it; only a new online result counts.
		InitResult before = App.getInstance().getState();
		App.getInstance().startBackgroundInit(true);
		waitFor(() -> done.data.stream().anyMatch(s -> s != before && !((InitResult) s).isOffline()), 60000);
		// Gives any probe request from the new init time to reach the server before the count
		// below.
		idle(1000);
		assertNotNull(trialOf(probe));
		assertEquals(1, LocalServer.get().requests(PROBE).size());
	}
}
