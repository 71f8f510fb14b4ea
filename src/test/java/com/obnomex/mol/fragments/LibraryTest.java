/*
 * Drives the library screen of a running MainActivity in Robolectric against LocalServer. It
 * covers the date tabs in the action bar and stacks of issues that open into a sub grid. It covers
 * downloads that are cancelled, finished and opened in the reader, the contextual edit bar that
 * deletes marked issues, and a republished issue that offers an update or the old copy. The static
 * helpers open the library, read an issue's download state and drive the edit bar. removeSelected
 * and pick only work after startEditBar, since they use views of the contextual bar.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.obnomex.mol.MainActivity;
import com.obnomex.mol.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.stubs.server.LocalServer;
import com.obnomex.util.CalendarUtils;
import com.newscope.epaper.waz.R;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class LibraryTest extends ScreenTestBase {

	/** An issue is republished here: the next class gets a server of its own. */
	@AfterClass
	public static void dropServer() {
		LocalServer.stop();
	}

	/** Opens the library from the drawer. */
	static LibraryFragment openLibrary(MainActivity a) {
		clickDrawerButton(a, R.id.menuLibraryBtn);
		// Waits up to ten seconds, because the fragment switch may land after the drawer click
		// returns; the cast below relies on that wait.
		waitFor(() -> a.getCurrentFragment() instanceof LibraryFragment, 10000);
		return (LibraryFragment) a.getCurrentFragment();
	}

	static int state(Issue issue) {
		// Asks App for a download of the issue on every call and returns its state. The asserts
		// here read 0 before a download and after a cancel or delete, 1 or 2 while one runs, and 3
		// once it is done and the reader may open.
		return App.getInstance().createDownload(issue).getState();
	}

	@Test
	public void stackOpensItsIssuesWhichDownloadOpenCancelAndGoBack() {
		MainActivity a = startWithMainPaper();
		LibraryFragment library = openLibrary(a);
		GridView main = (GridView) a.findViewById(R.id.libraryMainGrid);

		// the date tabs: all issues first, then one tab per month, picked in the action bar
		int tabs = a.getActionBar().getNavigationItemCount();
		assertTrue(tabs >= 2);
		// The spinner in the decor view shows the same list as the action bar's navigation, with
		// the all-issues label as its first entry.
		Spinner tabList = find(a.getWindow().getDecorView(), Spinner.class);
		assertEquals(tabs, tabList.getAdapter().getCount());
		assertEquals(a.getString(R.string.libraryAllIssuesOption), tabList.getAdapter().getItem(0));
		// The all-tab count is kept, so the return to tab 0 can be shown to bring back every
		// stack.
		int all = main.getAdapter().getCount();
		a.getActionBar().setSelectedNavigationItem(tabs - 1);
		idle(300);
		// Picking the last tab must move selectedIndex. Every stack shown must then share the
		// month of the last stack in the grid.
		assertEquals(tabs - 1, library.selectedIndex);
		IssueStack oldest = (IssueStack) main.getAdapter().getItem(main.getAdapter().getCount() - 1);
		for (int i = 0; i < main.getAdapter().getCount(); i++) {
			assertEquals(oldest.getMonth(), ((IssueStack) main.getAdapter().getItem(i)).getMonth());
		}
		a.getActionBar().setSelectedNavigationItem(0);
		idle(300);
		assertEquals(all, main.getAdapter().getCount());

		// Finds the first stack holding more than one issue, checking on the way that every
		// issue's release time equals its stack's timestamp. The test needs at least one such
		// stack.
		int stackPos = -1;
		for (int i = 0; i < main.getAdapter().getCount() && stackPos < 0; i++) {
			IssueStack stack = (IssueStack) main.getAdapter().getItem(i);
			for (Issue issue : stack.issues) {
				assertEquals(stack.getTimestamp(), issue.getReleaseTime());
			}
			if (stack.issues.size() > 1) {
				stackPos = i;
			}
		}
		IssueStack stack = (IssueStack) main.getAdapter().getItem(stackPos);
		clickItem(main, stackPos);
		// The view flipper shows child 1, the sub grid, after a stack is tapped; child 0 is the
		// stack grid.
		assertEquals(1, library.viewFlipper.getDisplayedChild());
		GridView sub = (GridView) a.findViewById(R.id.librarySubGrid);
		assertEquals(stack.issues.size(), sub.getAdapter().getCount());

		// a download the server holds back is cancelled: the tile offers the download again
		LocalServer server = LocalServer.get();
		Issue first = (Issue) sub.getAdapter().getItem(0);
		assertEquals(0, state(first));
		// With files held back, the tap leaves the download running in state 1 or 2, so the cancel
		// button can be caught. The finally releases the server even when an assert fails, so the
		// download later in this test is not held.
		server.holdFiles(true);
		try {
			clickItem(sub, 0);
			int running = state(first);
			assertTrue(running == 1 || running == 2);
			MagItemViewHolder holder = (MagItemViewHolder) itemView(sub, 0).getTag();
			assertEquals(View.VISIBLE, holder.cancelButton.getVisibility());
			holder.cancelButton.performClick();
			assertEquals(0, state(first));
			assertEquals(View.VISIBLE, holder.downloadButton.getVisibility());
		} finally {
			server.holdFiles(false);
		}
		// After the release, the pause shows the cancel has lasted: the state is still 0 and no
		// reader intent was started.
		idle(500);
		assertEquals(0, state(first));
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());

		// downloaded, the issue opens in the reader; tapped again, it opens again
		clickItem(sub, 0);
		// The first tap downloads, and the reader starts only after state 3; the second tap opens
		// the reader at once.
		waitFor(() -> state(first) == 3, 30000);
		Intent opened = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(first.getIssueId(), opened.getIntExtra("PDF_ISSUE_ID", -1));
		clickItem(sub, 0);
		opened = Shadows.shadowOf(a).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(first.getIssueId(), opened.getIntExtra("PDF_ISSUE_ID", -1));

		// back returns from the sub grid to the stacks
		a.onBackPressed();
		idle(300);
		// Back leaves the library fragment in place and only flips back to the stack grid.
		assertEquals(0, library.viewFlipper.getDisplayedChild());
		assertTrue(a.getCurrentFragment() instanceof LibraryFragment);
		assertFalse(library.viewFlipper.getDisplayedChild() == 1);
	}

	@Test
	public void editBarDeletesOlderThanSevenDaysThenAll() {
		MainActivity a = startWithMainPaper();
		LibraryFragment library = openLibrary(a);
		GridView main = (GridView) a.findViewById(R.id.libraryMainGrid);
		int count = main.getAdapter().getCount();
		// the oldest issue is downloaded first
		IssueStack oldest = (IssueStack) main.getAdapter().getItem(count - 1);
		// The oldest stack must hold one issue. Tapping its tile downloads it, and the check below
		// needs files on disk to exist.
		assertEquals(1, oldest.issues.size());
		Issue old = oldest.getFirstIssue();
		clickItem(main, count - 1);
		waitFor(() -> state(old) == 3, 30000);
		assertTrue(App.getInstance().createDownload(old).listFiles().length > 0);

		// older than 7 days (before midnight a week ago): the oldest stack only
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DAY_OF_YEAR, -7);
		// An issue counts as older when its release time falls before the normalized calendar from
		// a week back. Exactly one stack, the last one, may qualify.
		int older = 0;
		for (int i = 0; i < count; i++) {
			Date released = ((IssueStack) main.getAdapter().getItem(i)).getFirstIssue().getReleaseDate();
			if (released.getTime() < CalendarUtils.normalize(weekAgo).getTimeInMillis()) {
				older++;
			}
		}
		assertEquals(1, older);
		Button selection = startEditBar(a, library);
		// The selection button shows libraryRemoveMarked formatted with the number of marked
		// issues: 0 on start, 1 after the older-than-7 pick.
		assertEquals(a.getString(R.string.libraryRemoveMarked, 0), selection.getText().toString());
		pick(selection, R.id.libraryEditDropdownSelectOlderThan7Action);
		assertEquals(a.getString(R.string.libraryRemoveMarked, 1), selection.getText().toString());
		assertTrue(main.isItemChecked(count - 1));
		// Deleting drops the stack from the grid, puts its state back to 0 and leaves no files for
		// it.
		removeSelected(a, library);
		assertEquals(count - 1, main.getAdapter().getCount());
		for (int i = 0; i < main.getAdapter().getCount(); i++) {
			assertFalse(((IssueStack) main.getAdapter().getItem(i)).issues.contains(old));
		}
		assertEquals(0, state(old));
		assertEquals(0, App.getInstance().createDownload(old).listFiles().length);

		// in a stack's sub grid: a marked issue leaves it, the last one the library's stacks
		int stackPos = -1;
		for (int i = 0; i < main.getAdapter().getCount() && stackPos < 0; i++) {
			if (((IssueStack) main.getAdapter().getItem(i)).issues.size() == 2) {
				stackPos = i;
			}
		}
		IssueStack stack = (IssueStack) main.getAdapter().getItem(stackPos);
		// The second issue is kept, since only the first tile of the sub grid is marked below.
		Issue kept = stack.issues.get(1);
		clickItem(main, stackPos);
		GridView sub = (GridView) a.findViewById(R.id.librarySubGrid);
		selection = startEditBar(a, library);
		clickItem(sub, 0);
		assertEquals(a.getString(R.string.libraryRemoveMarked, 1), selection.getText().toString());
		removeSelected(a, library);
		// One issue remains, so the sub grid stays shown. When its last issue goes, the flipper
		// returns to the stacks, and the stack is gone too. That leaves count - 2 stacks, since
		// the oldest stack went earlier.
		assertEquals(1, library.viewFlipper.getDisplayedChild());
		assertEquals(1, sub.getAdapter().getCount());
		assertEquals(kept, sub.getAdapter().getItem(0));
		selection = startEditBar(a, library);
		pick(selection, R.id.libraryEditDropdownSelectAllAction);
		removeSelected(a, library);
		assertEquals(0, library.viewFlipper.getDisplayedChild());
		assertEquals(count - 2, main.getAdapter().getCount());

		// all: the library is empty
		selection = startEditBar(a, library);
		pick(selection, R.id.libraryEditDropdownSelectAllAction);
		// Select-all marks every remaining stack, so the label counts count - 2, and removing them
		// empties the grid.
		assertEquals(a.getString(R.string.libraryRemoveMarked, count - 2), selection.getText().toString());
		removeSelected(a, library);
		assertEquals(0, main.getAdapter().getCount());
	}

	@Test
	public void republishedIssueAsksToUpdateOrOpen() {
		MainActivity a = startWithMainPaper();
		openLibrary(a);
		GridView main = (GridView) a.findViewById(R.id.libraryMainGrid);
		// Takes the first stack of a single issue, so its first issue is the one shown at that
		// position.
		int pos = -1;
		for (int i = 0; i < main.getAdapter().getCount() && pos < 0; i++) {
			if (((IssueStack) main.getAdapter().getItem(i)).issues.size() == 1) {
				pos = i;
			}
		}
		Issue issue = ((IssueStack) main.getAdapter().getItem(pos)).getFirstIssue();
		clickItem(main, pos);
		waitFor(() -> state(issue) == 3, 30000);
		// Drains the reader intent that the finished download started, so the later reads see only
		// new intents.
		Shadows.shadowOf(a).getNextStartedActivity();

		// the publisher publishes it anew; a push starts the next init, which reloads the library
		LocalServer.get().republish(issue.getIssueId());
		// The grid is polled at the same position until its first issue reports isChanged. The
		// next assert checks that it is still the same issue and not a shifted one.
		App.getInstance().startBackgroundInit(true);
		// The lambdas need an effectively final copy of pos.
		int at = pos;
		waitFor(() -> ((IssueStack) main.getAdapter().getItem(at)).getFirstIssue().isChanged(), 30000);
		assertEquals(issue.getIssueId(), ((IssueStack) main.getAdapter().getItem(at)).getFirstIssue().getIssueId());

		// open: the old copy is shown
		clickItem(main, at);
		AlertDialog popup = shownDialog(a.getString(R.string.issue_update_title));
		// Item 1 of the update dialog opens the stored copy without a download.
		popup.getListView().performItemClick(null, 1, 1);
		idle(200);
		Intent opened = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(issue.getIssueId(), opened.getIntExtra("PDF_ISSUE_ID", -1));

		// update: downloaded anew, then opened
		String zip = path(issue.getZipPath());
		// The zip's request count before the update lets the test prove that exactly one more
		// fetch of the zip took place.
		int fetched = LocalServer.get().requests(zip).size();
		clickItem(main, at);
		popup = shownDialog(a.getString(R.string.issue_update_title));
		popup.getListView().performItemClick(null, 0, 0);
		// Item 0 updates. The wait needs both the finished state and a pending started activity,
		// because the reader starts only after the download.
		waitFor(() -> state(issue) == 3 && Shadows.shadowOf(a).peekNextStartedActivity() != null, 30000);
		assertEquals(issue.getIssueId(), Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("PDF_ISSUE_ID", -1));
		assertEquals(fetched + 1, LocalServer.get().requests(zip).size());
		assertFalse(((IssueStack) main.getAdapter().getItem(at)).getFirstIssue().isChanged());
	}

	/**
	 * Returns only the URL's path, as passed to LocalServer.requests; a malformed URL fails the
	 * test.
	 */
	static String path(String url) {
		try {
			return new URL(url).getPath();
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		}
	}

	/** The edit button of the action bar starts the contextual bar; returns its selection button. */
	static Button startEditBar(MainActivity a, LibraryFragment library) {
		// The menu item is clicked through the activity's shadow. After the idle, actionMode is
		// expected to be set, and its custom view holds the selection button.
		Shadows.shadowOf(a).clickMenuItem(R.id.libraryRemoveAction);
		idle(200);
		return (Button) library.actionMode.getCustomView().findViewById(R.id.librarySelectionMenu);
	}

	/** Opens the selection button's dropdown and picks the item. */
	static void pick(Button selection, int itemId) {
		selection.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the click listener of the latest popup menu directly with its item of that id, as
		// a user's pick would.
		Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle(100);
	}

	/** The remove button of the contextual bar; waits until the delete task has finished. */
	static void removeSelected(MainActivity a, LibraryFragment library) {
		a.getWindow().getDecorView().findViewById(R.id.libraryRemoveSelectedAction).performClick();
		// Two waits in order: first the action mode ends or pendingFlag clears, then the progress
		// dialog hides, with up to thirty seconds for the deletion.
		waitFor(() -> library.actionMode == null || !library.pendingFlag, 5000);
		waitFor(() -> !library.progressDialog.isShowing(), 30000);
		idle(200);
	}
}
