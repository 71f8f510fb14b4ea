/*
 * Shared base for the kiosk tests. startKiosk launches PdfTestMainActivity and keeps its
 * controller in a static field, so the @After hook can tear it down and backInTheApp can restart
 * it. Grid helpers find an issue's position, scroll to the cell, then tap it, long-press it or
 * read its state text; each one idles afterwards so the resulting work runs before the caller
 * checks anything. The waiting helpers poll with timeouts for a finished download, an online init
 * result or a shown alert.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.billing.Issue;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The second program, the test kiosk: Robolectric creates PdfTestApp, and its launcher
 * PdfTestMainActivity shows the issue grid once the init has answered.
 */
@Config(application = PdfTestApp.class)
public abstract class PdfTestBase extends AppTestBase {

	/**
	 * Set only by startKiosk and cleared by closeKiosk. backInTheApp needs it, so a test must call
	 * startKiosk before backInTheApp.
	 */
	protected static ActivityController<PdfTestMainActivity> started;

	/** Launches PdfTestMainActivity and waits until its grid shows the init's issues. */
	protected static PdfTestMainActivity startKiosk() {
		started = Robolectric.buildActivity(PdfTestMainActivity.class).setup();
		PdfTestMainActivity activity = started.get();
		waitFor(() -> grid(activity).getAdapter() != null, 60000);
		// The extra idle lets the grid lay out its cells once the adapter is set, so cell lookups
		// find views.
		idle(300);
		return activity;
	}

	/** Closes the kiosk after the test, so that its grid takes no events of the next test. */
	@After
	public void closeKiosk() {
		if (started != null) {
			// Runs the full teardown, then clears the field so a test that never calls startKiosk
			// does not destroy the controller a second time.
			started.pause().stop().destroy();
			started = null;
		}
		// Clears the recorded alerts, so awaitAlert in the next test cannot return an old dialog
		// that is still marked as showing.
		ShadowAlertDialog.reset();
	}

	protected static PageGridFragment gridFragment(PdfTestMainActivity activity) {
		return (PageGridFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected static GridView grid(PdfTestMainActivity activity) {
		return (GridView) activity.findViewById(R.id.page_grid);
	}

	/** The grid position of the issue, or -1. */
	protected static int position(PdfTestMainActivity activity, int issueId) {
		// Linear search by issue id; the first match wins.
		for (int i = 0; i < gridFragment(activity).items.size(); i++) {
			if (gridFragment(activity).items.get(i).getIssueId() == issueId) {
				return i;
			}
		}
		return -1;
	}

	/** The cell at the position, scrolled into view. */
	protected static View cell(GridView grid, int position) {
		grid.setSelection(position);
		idle(100);
		// getChildAt counts only visible children, so the position is shifted by the first visible
		// one. For example, position 14 with first visible position 12 gives child 2. The result
		// is null when that cell is not laid out.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** The state text of the cell at the position ("" while the grid lays out anew). */
	protected static String stateText(GridView grid, int position) {
		View cell = cell(grid, position);
		return cell == null ? "" : ((TextView) cell.findViewById(R.id.grid_item_state)).getText().toString();
	}

	/** Taps the cell at the position as a user does. */
	protected static void tap(GridView grid, int position) {
		// Uses the position as the row id as well, and goes through performItemClick so the grid's
		// own click listener runs.
		grid.performItemClick(cell(grid, position), position, position);
		idle(100);
	}

	/** Long-presses the cell at the position; true if the grid took the press. */
	protected static boolean longPress(GridView grid, int position) {
		// Calls the grid's long-click listener directly, so the grid must have one set.
		boolean taken = grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, position);
		idle(100);
		return taken;
	}

	/** The first issue of the grid that downloads as one file (not page by page). */
	protected static int singleFilePosition(PdfTestMainActivity activity, int skip) {
		for (int i = 0; i < gridFragment(activity).items.size(); i++) {
			// skip is decremented only for matching issues, because && stops at the first false
			// condition. For example, with matches at 2, 5 and 7, skip 0 returns 2 and skip 1
			// returns 5.
			if (!gridFragment(activity).items.get(i).getCatalog().getProperties().isAvailable() && skip-- == 0) {
				return i;
			}
		}
		throw new AssertionError("no such issue");
	}

	protected static Issue issueAt(PdfTestMainActivity activity, int position) {
		return gridFragment(activity).items.get(position);
	}

	protected static int state(Issue issue) {
		return App.createDownload(issue).getState();
	}

	/** Taps the issue and waits until it is downloaded. */
	protected static Issue download(PdfTestMainActivity activity, int position) {
		Issue issue = issueAt(activity, position);
		tap(grid(activity), position);
		// Polls the issue's download state every time until it reads 3, for up to 30 seconds.
		waitFor(() -> state(issue) == 3, 30000);
		idle(200);
		return issue;
	}

	/**
	 * Back in the app after its state has run out (as after the poll interval): the kiosk comes to
	 * the front again and waits for the init's online result.
	 */
	protected static InitResult backInTheApp() {
		// The recorder is created before the restart, so an init finished during resume is not
		// missed.
		Recorder done = new Recorder("evAppInitDone");
		App.getInstance().getState().clearPending();
		started.pause().stop().restart().resume();
		// Offline results are ignored, so only the first online result ends the wait.
		waitFor(() -> done.data.stream().anyMatch(s -> !((InitResult) s).isOffline()), 60000);
		idle(300);
		return App.getInstance().getState();
	}

	/** The latest alert that is not a progress dialog, once shown. */
	protected static AlertDialog awaitAlert() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is a subclass of AlertDialog, so it is excluded here; otherwise a
			// loading dialog would count as the awaited alert.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, 30000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String text(int resId) {
		return App.getInstance().getString(resId);
	}
}
