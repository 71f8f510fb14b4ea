/*
 * Tests the kiosk after the start. Covers, the info bar and page dots must match the server's
 * issues. A free issue downloads with progress, can be cancelled, and then opens the reader, while
 * a paid issue goes to the buy dialog. The opt-in dialog can lead to the privacy page. readable
 * asks the storage whether an issue may be opened, and pick taps a dot and waits. The download
 * test swaps DownloadManager.executor for one that only collects tasks, so the progress overlay
 * can be checked before any download work runs, and restores it in finally.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PdfActivity;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.util.download.DownloadManager;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The kiosk at the start. */
public class KioskTest extends StartTestBase {

	private static boolean readable(Issue issue) {
		return App.getInstance().getStorage().accepts(issue);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the page dot of the cover, as the user does to pick an issue. */
	private static void pick(MainActivity a, int index) {
		((ViewGroup) a.findViewById(R.id.kioskTimemachineContainer)).getChildAt(index).performClick();
		idle(300);
	}

	@Test
	public void coversInfoBarAndDotsShowTheServersIssues() {
		MainActivity a = startAtKiosk("Tageszeitung");
		KioskFragment kiosk = kiosk(a);
		List<Issue> issues = MOLApp.getInstance().getMainIssue().getDocuments();
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.kioskTimemachineContainer);
		assertEquals(issues.size(), kiosk.adapter.getCoverCount());
		assertEquals(issues.size(), dots.getChildCount());
		// The dots must be smaller than the cover flow.
		assertTrue(dots.getChildAt(0).getHeight() < kiosk.coverFlow.getHeight());

		// the newest issue: its date, the paper with the supplement of that day, a price to pay
		Issue newest = issues.get(0);
		assertFalse(readable(newest));
		assertEquals(MolBaseFragment.weekdayDateFormat.format(newest.getReleaseDate()), text(a, R.id.kioskInfoDateText));
		assertEquals("Tageszeitung + " + MOLApp.getInstance().getSupplementGroup().getName(), text(a, R.id.kioskInfoTitleText));
		assertEquals("1,49 €", text(a, R.id.kioskInfoPriceText));
		assertEquals(View.VISIBLE, a.findViewById(R.id.kioskInfoPriceText).getVisibility());
		assertEquals(a.getString(R.string.kioskBuyButton), text(a, R.id.kioskBuyBtn));
		// The selected issue's dot is disabled, and index 0 is selected after the start.
		assertFalse(dots.getChildAt(0).isEnabled());

		// a dot picks a free issue: no price, a download button
		int free = 0;
		// Finds the first readable issue; if none is readable, the index runs past the list and
		// get throws.
		while (!readable(issues.get(free))) {
			free++;
		}
		pick(a, free);
		assertEquals(free, kiosk.adapter.getSelectedIndex());
		assertFalse(dots.getChildAt(free).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertEquals(MolBaseFragment.weekdayDateFormat.format(issues.get(free).getReleaseDate()), text(a, R.id.kioskInfoDateText));
		assertEquals(View.GONE, a.findViewById(R.id.kioskInfoPriceText).getVisibility());
		assertEquals(a.getString(R.string.kioskDownloadButton), text(a, R.id.kioskBuyBtn));
	}

	@Test
	public void tapOnAFreeIssueDownloadsWithProgressAndCancelThenOpensTheReader() {
		MainActivity a = startAtKiosk("Tageszeitung");
		List<Issue> issues = MOLApp.getInstance().getMainIssue().getDocuments();
		int free = 0;
		while (!readable(issues.get(free))) {
			free++;
		}
		Issue issue = issues.get(free);
		pick(a, free);

		// the download tasks wait until the test lets them run
		Executor downloads = DownloadManager.executor;
		List<Runnable> held = new ArrayList<Runnable>();
		// With held::add, execute only stores each task instead of running it.
		DownloadManager.executor = held::add;
		try {
			selectedCover(a).performClick();
			idle(300);
			CoverViewHolder cover = (CoverViewHolder) selectedCover(a).getTag();
			assertEquals(View.VISIBLE, cover.overlay.getVisibility());
			assertEquals("0 %", cover.progressText.getText().toString());
			// While the tasks are held, the download's state reads 1; after cancel it reads 0.
			assertEquals(1, App.createDownload(issue).getState());

			cover.cancelButton.performClick();
			idle(300);
			assertEquals(View.INVISIBLE, cover.overlay.getVisibility());
			assertEquals(0, App.createDownload(issue).getState());
		} finally {
			// Restored in finally, so a failing assertion cannot leave later tests with an
			// executor that never runs anything.
			DownloadManager.executor = downloads;
		}
		// The held tasks then run on the real executor; since the download was cancelled, the
		// state stays 0 and no reader starts.
		for (Runnable r : held) {
			downloads.execute(r);
		}
		idle(1000);
		assertEquals(0, App.createDownload(issue).getState());
		assertNull(Shadows.shadowOf(a).peekNextStartedActivity());

		// tapped again, it downloads and opens in the reader
		selectedCover(a).performClick();
		// The long wait covers the full download from the local server before the reader starts.
		waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null, 60000);
		Intent reader = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(issue.getIssueId(), reader.getIntExtra("PDF_ISSUE_ID", -1));
		// After the finished download the state reads 3 and the button changes to the open text.
		assertEquals(3, App.createDownload(issue).getState());
		idle(300);
		assertEquals(a.getString(R.string.kioskOpenButton), text(a, R.id.kioskBuyBtn));
		assertEquals(View.INVISIBLE, ((CoverViewHolder) selectedCover(a).getTag()).overlay.getVisibility());

		// downloaded, the button opens it at once
		a.findViewById(R.id.kioskBuyBtn).performClick();
		// No wait is needed here: the downloaded issue starts the reader directly.
		reader = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(issue.getIssueId(), reader.getIntExtra("PDF_ISSUE_ID", -1));
	}

	@Test
	public void paidIssueGoesToTheBuyDialogLoginToItsDialogAndBackLeaves() {
		MainActivity a = startAtKiosk("Tageszeitung");
		Issue newest = MOLApp.getInstance().getMainIssue().getDocuments().get(0);
		assertFalse(readable(newest));

		a.findViewById(R.id.kioskBuyBtn).performClick();
		idle(500);
		BuyAboDialogFragment buy = (BuyAboDialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		// The buy dialog receives the issue id under pdfDocumentId.
		assertEquals(newest.getIssueId(), buy.getArguments().getInt("pdfDocumentId"));
		// the first offer: the store answers unpaid, the issue stays to be bought
		((ViewGroup) buy.getView().findViewById(R.id.buyAboProdContainer)).getChildAt(0).performClick();
		idle(1000);
		assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
		assertFalse(readable(newest));
		assertEquals(a.getString(R.string.kioskBuyButton), text(a, R.id.kioskBuyBtn));

		// not signed in: the login button opens the login dialog, back closes it
		assertEquals(View.VISIBLE, a.findViewById(R.id.kioskLoginBtn).getVisibility());
		a.findViewById(R.id.kioskLoginBtn).performClick();
		idle(300);
		assertTrue(a.getFragmentManager().findFragmentByTag("dialog") instanceof LoginDialogFragment);
		a.onBackPressed();
		idle(300);
		assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
		// The first back only closed the login dialog; the activity keeps running.
		assertFalse(a.isFinishing());

		// back on the kiosk leaves the app
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void optInDialogOffersThePrivacyPage() throws ReflectiveOperationException {
		// the decision is a static, which in Android ends with the process; the tests share a JVM
		Field decided = Tracker.class.getDeclaredField("initialized");
		decided.setAccessible(true);
		// The null receiver writes the static field; setting it false makes this start ask the
		// opt-in again.
		decided.setBoolean(null, false);
		MainActivity a = startAtKiosk("Tageszeitung");
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(optIn.isShowing());
		assertEquals(a.getString(R.string.trackingOptInMsg), Shadows.shadowOf(optIn).getMessage().toString());

		optIn.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(300);
		InfoDialogFragment info = (InfoDialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		// The neutral button opens the info dialog on its privacy tab; isInitialized stays false
		// because no yes or no was given.
		assertEquals(R.id.menuPrivacyBtn, info.selectedTab);
		assertFalse(Tracker.isInitialized());
	}
}
