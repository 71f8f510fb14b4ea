/*
 * Helpers for screen tests that begin from a running app. startWithMainPaper builds MainActivity
 * through Robolectric, waits for the app state, picks a row of the newspaper choice and lands on
 * the kiosk with the drawer closed. The controller is kept in a static field so the @After hook
 * can tear the activity down after each test. The other helpers assume that activity is running:
 * they tap list rows the way a user does, run the main looper's clock forward, search a view tree
 * by class and find a shown alert dialog by its title.
 */
package com.obnomex.mol.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obnomex.AppTestBase;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.newscope.epaper.waz.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's screens start as a user starts the app: the newspaper choice comes first, the
 * main paper (the first in the list) is picked, and the kiosk opens.
 */
public abstract class ScreenTestBase extends AppTestBase {

	/**
	 * Controller of the running activity, null between tests. It is set before any wait below, so
	 * even a start that times out is torn down by closeActivity.
	 */
	protected static ActivityController<MainActivity> started;

	/**
	 * Starts the app and picks the first newspaper of the choice; returns on the kiosk. The
	 * activity is closed after the test, so that its pages take no events of the next test.
	 */
	protected static MainActivity startWithMainPaper() {
		return startWithMainPaper(0);
	}

	/** Like {@link #startWithMainPaper()}, with the newspaper at the position of the choice. */
	protected static MainActivity startWithMainPaper(int position) {
		// Runs before the activity is built, so the new start does not see what an earlier test
		// left behind.
		forgetSingletons();
		started = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = started.get();
		// Order matters here: the app state must exist first, and then the choice container must
		// be visible. Until then there is no list row to click.
		waitFor(() -> App.getInstance().getState() != null, 60000);
		waitFor(() -> activity.findViewById(R.id.chooseMainIssueChoiceContainer) != null
				&& activity.findViewById(R.id.chooseMainIssueChoiceContainer).getVisibility() == View.VISIBLE, 20000);
		// Position 0 is the main paper, the first row of the choice.
		clickItem((ListView) activity.findViewById(R.id.chooseMainIssueList), position);
		activity.findViewById(R.id.chooseMainIssueNextBtn).performClick();
		// The kiosk becomes current only after Next is handled, so the drawer is closed after this
		// wait.
		waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment, 10000);
		// the drawer opens by itself the first time; the user closes it
		idle(200);
		((DrawerLayout) activity.findViewById(R.id.mainDrawerLayout)).closeDrawer(activity.findViewById(R.id.navigation_drawer), false);
		idle(100);
		return activity;
	}

	@After
	public void closeActivity() {
		// A test that never started the activity, or a second call, does nothing here.
		if (started != null) {
			// Pause, stop and destroy follow the lifecycle order. Nulling the field keeps the next
			// test's hook from destroying the activity a second time.
			started.pause().stop().destroy();
			started = null;
		}
	}

	/**
	 * Clicks a button of the drawer; the drawer's closing slide then ends at once (Robolectric
	 * draws no frames, so the slide would not move on).
	 */
	protected static void clickDrawerButton(MainActivity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		idle(200);
		((DrawerLayout) activity.findViewById(R.id.mainDrawerLayout)).closeDrawer(activity.findViewById(R.id.navigation_drawer), false);
		idle(100);
	}

	/** Lets the main looper's clock run on, so that delayed posts run. */
	protected static void later(long ms) {
		// idleFor moves the clock forward and runs the tasks that fall due in that time. The idle
		// after it runs what those tasks posted.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		idle(50);
	}

	/** Taps the item at the position as a user does: scrolled into view, then clicked. */
	protected static void clickItem(AbsListView list, int position) {
		// setSelection scrolls the row into view, so after the idle it exists as a laid-out child.
		list.setSelection(position);
		idle(100);
		// The child index is relative to the first visible row. For example, position 12 with row
		// 10 first visible gives child 2.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		// The id comes from the adapter, so a listener that reads it sees what a real tap would
		// give.
		list.performItemClick(child, position, list.getAdapter().getItemId(position));
		idle(100);
	}

	/** The view of the item at the position, scrolled into view. */
	protected static View itemView(AbsListView list, int position) {
		list.setSelection(position);
		idle(100);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The first view of the class in the tree, or null. */
	protected static <T extends View> T find(View v, Class<T> type) {
		// Depth-first and in pre-order, so the root itself is checked first and the first match in
		// child order wins.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown dialog with the title, or null. */
	protected static AlertDialog shownDialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The shown-dialogs list can still hold dialogs closed since, so isShowing filters
			// them out. String.valueOf turns a null title into text instead of throwing.
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
