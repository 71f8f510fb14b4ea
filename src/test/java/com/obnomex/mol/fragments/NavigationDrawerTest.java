/*
 * Checks MainActivity's navigation drawer. Its buttons swap the current fragment and mark the
 * chosen button selected, while the info pages open as a dialog over the page. The drawer opens by
 * itself until the user has closed it and opened it again. The login button needs a network. tap
 * opens the drawer before every click, so the steps can come in any order.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The navigation drawer at the start. */
public class NavigationDrawerTest extends StartTestBase {

	private static void tap(MainActivity a, int buttonId) {
		// Opening the drawer first puts the button in reach. The idle afterwards lets the fragment
		// switch settle before the caller asserts.
		openDrawer(a);
		a.findViewById(buttonId).performClick();
		idle(300);
	}

	@Test
	public void menuButtonsOpenEachScreen() {
		MainActivity a = startAtKiosk("Tageszeitung");
		// bookmarks, search and radar are not offered
		assertEquals(View.GONE, a.findViewById(R.id.menuMerkBtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.menuSearchBtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.menuRadarBtnContainer).getVisibility());
		assertTrue(a.findViewById(R.id.menuKioskBtn).isSelected());

		tap(a, R.id.menuLibraryBtn);
		assertTrue(a.getCurrentFragment() instanceof LibraryFragment);
		assertTrue(a.findViewById(R.id.menuLibraryBtn).isSelected());
		assertFalse(a.findViewById(R.id.menuKioskBtn).isSelected());
		tap(a, R.id.menuSettingsBtn);
		assertTrue(a.getCurrentFragment() instanceof SettingsFragment);
		tap(a, R.id.menuKioskBtn);
		assertTrue(a.getCurrentFragment() instanceof KioskFragment);
		assertTrue(a.findViewById(R.id.menuKioskBtn).isSelected());

		// help, imprint and privacy open over the page, which stays
		tap(a, R.id.menuImpressumBtn);
		InfoDialogFragment info = (InfoDialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		// selectedTab records which drawer button opened the info dialog, here the imprint button.
		assertEquals(R.id.menuImpressumBtn, info.selectedTab);
		assertTrue(a.getCurrentFragment() instanceof KioskFragment);
		// back closes the drawer first, then the dialog
		a.onBackPressed();
		idle(300);
		// After the first back press the dialog fragment is still there, because the drawer opened
		// by tap took that press.
		assertTrue(a.getFragmentManager().findFragmentByTag("dialog") instanceof InfoDialogFragment);
		closeDrawer(a);
		a.onBackPressed();
		idle(300);
		assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
		// The second press removes the dialog without finishing the activity.
		assertFalse(a.isFinishing());
	}

	@Test
	public void drawerOpensByItselfUntilLearned() {
		MainActivity a = startMain();
		waitForChoice(a);
		assertTrue(drawer(a).isDrawerOpen());
		// closed and reopened by the user: now it is learned
		closeDrawer(a);
		// Closing alone leaves the preference false; only the next opening sets it.
		assertFalse(MOLApp.getPreferences().getBoolean("navigation_drawer_learned", false));
		openDrawer(a);
		assertTrue(MOLApp.getPreferences().getBoolean("navigation_drawer_learned", false));

		// A second activity reads the stored flag, so its drawer stays closed after the choice.
		MainActivity again = startMain();
		waitForChoice(again);
		assertFalse(drawer(again).isDrawerOpen());
	}

	@Test
	public void loginButtonShowsTheLoginStateAndNeedsTheNetwork() {
		MainActivity a = startAtKiosk("Tageszeitung");
		Button login = (Button) a.findViewById(R.id.menuLoginBtn);
		assertFalse(MOLApp.hasDownloadedIssues());
		assertEquals(a.getString(R.string.menuLogin), login.getText().toString());

		// offline, the login is not offered
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so the online half can put it back.
		NetworkInfo online = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		tap(a, R.id.menuLoginBtn);
		// Offline, no dialog fragment is added; the noInternetConnection alert is shown instead,
		// then dismissed.
		assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
		assertEquals(a.getString(R.string.noInternetConnection),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// online, it opens the login dialog; the refused login leaves the label as it was
		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		tap(a, R.id.menuLoginBtn);
		assertTrue(a.getFragmentManager().findFragmentByTag("dialog") instanceof LoginDialogFragment);
		// With no downloaded issues, the label reads menuLogin before and after the dialog opens.
		assertEquals(a.getString(R.string.menuLogin), login.getText().toString());
	}
}
