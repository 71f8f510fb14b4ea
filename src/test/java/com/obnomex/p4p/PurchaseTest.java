/*
 * Opens the buy dialog for the paid issue 5004 and waits until its offers are listed. It clicks
 * the monthly offer, then checks that no activity started, the issue stays locked, storage has no
 * entries or pending records, and the server got no purchase report.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.stubs.server.LocalServer;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Shadows;

/** A purchase from the buy dialog goes to the Market (its stand-in answers unpaid). */
public class PurchaseTest extends CoreTestBase {

	@Test
	public void unpaidPurchaseLeavesTheIssueLocked() {
		MainActivity main = startMain();
		// a paid issue of the catalog (catalog.json)
		Issue issue = issue(5004);
		assertFalse(unlocked(issue));

		main.buyIssue(issue);
		idle(500);
		// The buy dialog is the fragment tagged dialog. Its offers appear in the container only
		// later, hence the wait for children.
		Fragment dialog = main.getFragmentManager().findFragmentByTag("dialog");
		ViewGroup offers = (ViewGroup) dialog.getView().findViewById(R.id.buyAboProdContainer);
		waitFor(() -> offers.getChildCount() > 0, 10000);
		View monthly = null;
		for (int i = 0; i < offers.getChildCount(); i++) {
			// Every child is cast to Button. The monthly offer is the one whose label starts with
			// the one-month string; if several match, the last one wins.
			if (((Button) offers.getChildAt(i)).getText().toString().startsWith(text(R.string.buyAbo1Month))) {
				monthly = offers.getChildAt(i);
			}
		}
		assertNotNull(monthly);
		monthly.performClick();
		// Gives the purchase flow 2000 ms to finish before the checks that nothing was started or
		// stored.
		idle(2000);

		// no store page, no purchase, nothing stored
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
		assertFalse(unlocked(issue));
		assertTrue(App.getInstance().getStorage().getEntries().isEmpty());
		assertTrue(App.getInstance().getStorage().getPendingRecords().isEmpty());
		assertTrue(LocalServer.get().reports("purchases").isEmpty());
	}
}
