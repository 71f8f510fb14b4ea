/*
 * Checks the offers that the buy dialog shows for two papers and what a purchase does when the
 * store answers unpaid. offers waits until the dialog has filled its product container, then
 * returns each child Button's text in display order. tracked scans Robolectric's log for one exact
 * Tracker line. The test first answers the tracking question with yes, and the final tracked check
 * depends on that answer.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductGroup;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuyDialogTest extends ScreenTestBase {

	/** The offers the open buy dialog shows, as their button texts. */
	static List<String> offers(MainActivity a) {
		BuyAboDialogFragment dialog = (BuyAboDialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		// The buttons are added after the dialog appears, so reading at once could return an empty
		// list.
		waitFor(() -> dialog.productContainer.getChildCount() > 0, 10000);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < dialog.productContainer.getChildCount(); i++) {
			texts.add(((Button) dialog.productContainer.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	@Test
	public void offersShowPricesAndLabelsAndAClickIsAnsweredUnpaid() {
		// the second paper of the choice; tracking is allowed at the kiosk's question
		MainActivity a = startWithMainPaper(1);
		String question = a.getString(R.string.trackingOptInTitle);
		waitFor(() -> shownDialog(question) != null, 10000);
		shownDialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// the kiosk's buy button: month, quarter and single issue of this paper
		a.findViewById(R.id.kioskBuyBtn).performClick();
		idle(300);
		assertEquals(Arrays.asList("Monatsabo: 9,99 €", "Quartalsabo (3 Monate): 27,99 €", "Einzelausgabe: 0,99 €"), offers(a));
		((BuyAboDialogFragment) a.getFragmentManager().findFragmentByTag("dialog")).cancelButton.performClick();
		idle(300);
		// Cancel removes the dialog fragment, so the second buy dialog below is a new one.
		assertNull(a.getFragmentManager().findFragmentByTag("dialog"));

		// an issue of the first paper: month, year and the trial days
		ProductGroup first = null;
		// Takes the first group named Tageszeitung and ignores any later group of that name; if no
		// group matches, first stays null and the next line throws.
		for (ProductGroup group : App.getInstance().getState().getPlacesJson().getGroups()) {
			if (first == null && group.getName().equals("Tageszeitung")) {
				first = group;
			}
		}
		Issue issue = first.getLatestDocument();
		// The issue must not be readable before the purchase, so that the check at the end shows
		// the unpaid answer left it unreadable.
		assertFalse(App.getInstance().getStorage().accepts(issue));
		a.buyIssue(issue);
		idle(300);
		assertEquals(Arrays.asList("Monatsabo: 19,99 €", "Jahresabo: 199,99 €", "Probeabo für 14 Tage: 0,00 €"), offers(a));

		// the year: the purchase goes to the store, which answers unpaid
		BuyAboDialogFragment dialog = (BuyAboDialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		ShadowLog.clear();
		// Index 1 is the second button, the year offer in the order asserted above.
		dialog.productContainer.getChildAt(1).performClick();
		idle(1000);
		assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
		// The line joins the dialog name, the clicked button's text and the purchase label; it is
		// written only because tracking was allowed at the start.
		assertTrue(tracked("event: Kaufen-Dialog / Jahresabo: 199,99 € / Kauf Jahresabo (0)"));
		assertFalse(App.getInstance().getStorage().accepts(issue));
	}

	static boolean tracked(String line) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			// Only an exact message match counts; a line with any extra text does not.
			if (item.msg.equals(line)) {
				return true;
			}
		}
		return false;
	}
}
