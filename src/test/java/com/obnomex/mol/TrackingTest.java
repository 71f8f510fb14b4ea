/*
 * Checks that the answer to the tracking opt-in, given on the first start after a paper is chosen,
 * is kept across a simulated new process and decides whether using the screens writes Tracker log
 * lines. startAndAnswer drives the start up to the opt-in and clicks one of its buttons.
 * trackedWhileUsingScreens clears the Robolectric log, performs two trackable actions and counts
 * the lines logged under the Tracker tag. Each test answers and counts, then calls
 * forgetSingletons before starting again, so the second count can only come from what was stored.
 */
package com.obnomex.mol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.mol.fragments.ChooseMainIssueFragment;
import com.obnomex.mol.fragments.KioskFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;


public class TrackingTest extends AppTestBase {

	/** Starts the app, picks the first paper and answers the opt-in the kiosk asks for. */
	private static MainActivity startAndAnswer(int button) {
		MainActivity main = startMain();
		// The wait requires the choice container to be visible, not just the fragment to be
		// current, so that the list has rows before getChildAt(0) is read.
		waitFor(() -> main.getCurrentFragment() instanceof ChooseMainIssueFragment && main.findViewById(R.id.chooseMainIssueChoiceContainer).getVisibility() == View.VISIBLE, 20000);
		ListView papers = (ListView) main.findViewById(R.id.chooseMainIssueList);
		papers.performItemClick(papers.getChildAt(0), 0, 0);
		main.findViewById(R.id.chooseMainIssueNextBtn).performClick();
		idle(500);
		// getLatestAlertDialog returns the dialog created last, so the message check shows that
		// the opt-in is what Next led to.
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.trackingOptInMsg), Shadows.shadowOf(optIn).getMessage().toString());
		// button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE, and it
		// goes straight to getButton.
		optIn.getButton(button).performClick();
		idle(300);
		return main;
	}

	/** Uses the screens: the drawer's imprint entry and a settings switch each track an event. */
	private static int trackedWhileUsingScreens(MainActivity main) {
		// Clearing first makes the count cover only the two actions below, not the tracking done
		// while starting.
		ShadowLog.clear();
		main.findViewById(R.id.menuImpressumBtn).performClick();
		idle(300);
		main.onBackPressed();
		main.showSettings();
		idle(300);
		main.findViewById(R.id.settingsMarkReadContentBtn).performClick();
		idle(300);
		// With tracking on, each of the two actions logs one line, giving 2; when it was declined
		// the count is 0.
		return ShadowLog.getLogsForTag("Tracker").size();
	}

	@Test
	public void acceptedOptInIsStoredReadBackAndScreensTrack() {
		MainActivity main = startAndAnswer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Tracker.isGa2Enabled());
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.settPrivacyGaThanksPopupMsg), Shadows.shadowOf(thanks).getMessage().toString());
		thanks.dismiss();
		assertEquals(2, trackedWhileUsingScreens(main));

		// a new process reads the answer back: the next start asks no more, tracking stays on
		forgetSingletons();
		MainActivity again = startMain();
		waitFor(() -> again.getCurrentFragment() instanceof KioskFragment, 10000);
		// assertSame against the thanks dialog shows that the second start created no dialog of
		// its own, so the opt-in was not asked again.
		assertSame(thanks, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, trackedWhileUsingScreens(again));
	}

	@Test
	public void declinedOptInIsStoredReadBackAndScreensTrackNothing() {
		MainActivity main = startAndAnswer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Tracker.isGa2Enabled());
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, trackedWhileUsingScreens(main));

		forgetSingletons();
		MainActivity again = startMain();
		waitFor(() -> again.getCurrentFragment() instanceof KioskFragment, 10000);
		// The latest dialog is still the first start's opt-in, which shows that the stored refusal
		// kept the second start from asking.
		assertSame(optIn, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, trackedWhileUsingScreens(again));
	}
}
