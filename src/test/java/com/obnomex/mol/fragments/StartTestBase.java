/*
 * Shared start steps for tests of the newspaper choice, the drawer and the kiosk. startMain runs
 * the app, choose waits for the choice list and picks a row by group name, and startAtKiosk
 * combines these and closes the drawer. The drawer is opened and closed without animation because
 * no frames are drawn. selectedCover finds the laid-out cover view for the adapter's selected
 * index, so a test can tap the cover a user would see.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obnomex.AppTestBase;
import com.obnomex.mol.MainActivity;
import com.newscope.epaper.waz.R;

/**
 * Steps of the start shared by the tests of the newspaper choice, the drawer and the kiosk.
 */
abstract class StartTestBase extends AppTestBase {

	static NavigationDrawerFragment drawer(MainActivity a) {
		// The drawer fragment is looked up through the platform fragment manager, not the support
		// one.
		return (NavigationDrawerFragment) a.getFragmentManager().findFragmentById(R.id.navigation_drawer);
	}

	/** Closes the drawer at once (Robolectric draws no frames for its slide). */
	static void closeDrawer(MainActivity a) {
		drawer(a).getDrawerLayout().closeDrawer(a.findViewById(R.id.navigation_drawer), false);
		idle(100);
	}

	/** Opens the drawer at once, as the user's swipe ends. */
	static void openDrawer(MainActivity a) {
		drawer(a).getDrawerLayout().openDrawer(a.findViewById(R.id.navigation_drawer), false);
		idle(100);
	}

	/**
	 * Waits for the list of the newspaper choice. (An init may first answer with status 3, a new
	 * app id, which announces nothing: the list comes with the init that follows.)
	 */
	static ListView waitForChoice(MainActivity a) {
		// Both conditions are needed: the choice screen may already be current before its list
		// container becomes visible.
		waitFor(() -> a.getCurrentFragment() instanceof ChooseMainIssueFragment
				&& a.findViewById(R.id.chooseMainIssueChoiceContainer).getVisibility() == View.VISIBLE, 30000);
		return (ListView) a.findViewById(R.id.chooseMainIssueList);
	}

	/** Taps the row of the group with this name in the newspaper choice and then Next. */
	static void choose(MainActivity a, String groupName) {
		ListView list = waitForChoice(a);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows hold IssueItem objects and are matched on their issue's name. The click passes
			// 0 as the id.
			if (((IssueItem) list.getItemAtPosition(i)).issue.getName().equals(groupName)) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
				a.findViewById(R.id.chooseMainIssueNextBtn).performClick();
				// The long idle gives the kiosk time to come up before the caller checks it.
				idle(1000);
				return;
			}
		}
		throw new AssertionError("no row " + groupName);
	}

	/** Starts the app, picks the paper and returns on the kiosk with the drawer closed. */
	static MainActivity startAtKiosk(String groupName) {
		MainActivity a = startMain();
		choose(a, groupName);
		closeDrawer(a);
		assertTrue(a.getCurrentFragment() instanceof KioskFragment);
		return a;
	}

	static KioskFragment kiosk(MainActivity a) {
		return (KioskFragment) a.getCurrentFragment();
	}

	/** The view of the selected cover (a tap on it is a tap on the cover). */
	static View selectedCover(MainActivity a) {
		KioskFragment k = kiosk(a);
		for (int i = 0; i < k.coverFlow.getChildCount(); i++) {
			View v = k.coverFlow.getChildAt(i);
			// Each cover view carries a CoverViewHolder tag. Only laid-out children are searched,
			// so a selected cover that is not laid out ends in the error below.
			if (((CoverViewHolder) v.getTag()).position == k.adapter.getSelectedIndex()) {
				return v;
			}
		}
		throw new AssertionError("selected cover not shown");
	}
}
