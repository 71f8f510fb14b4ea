/*
 * Handles the navigation drawer opening and closing on behalf of a NavigationDrawerFragment. On
 * open it records a screen view and schedules a menu-state refresh on the UI thread. It also
 * stores, once, that the user has seen the drawer, rebuilds the options menu and hides the
 * keyboard. On close it only rebuilds the menu.
 */
package com.obnomex.mol.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.Tracker;
import com.newscope.epaper.waz.R;

final class NavigationDrawerToggle extends ActionBarDrawerToggle {
	
	/**
	 * Package-private so OpenMenuRunnable can reach the fragment through the toggle.
	 */
	final NavigationDrawerFragment fragment;

	NavigationDrawerToggle(NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout, int imageRes, int openRes, int closeRes) {
		
		super(activity, drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		
		this.fragment = fragment;
	}

	@Override
	public final void onDrawerOpened(View drawerView) {		
		super.onDrawerOpened(drawerView);
		// Guards every use of getActivity(), which returns null once the fragment is detached.
		if (fragment.isAdded()) {
			Tracker.trackScreen(fragment.getActivity(), "Einstellungsmenu\u0308");
			fragment.getActivity().runOnUiThread(new OpenMenuRunnable(this));
			
			// The field and the preference under the same key are both set here, so later opens
			// skip this block.
			if (!fragment.drawerLearned) {
				fragment.drawerLearned = true;
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
				SharedPreferences.Editor e = MOLApp.getPreferencesEditor();
				e.putBoolean("navigation_drawer_learned", true).apply();
			}
			
			// Both open and close invalidate the menu so the activity rebuilds it for the new
			// drawer state.
			fragment.getActivity().invalidateOptionsMenu();
			((MainActivity) fragment.getActivity()).hideKeyboard(fragment.getView());
		}
	}
	
	@Override
	public final void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		
		if (fragment.isAdded()) {
			fragment.getActivity().invalidateOptionsMenu();
		}
	}
}
