/*
 * Main screen. It places a PageGridFragment in the fragment container, and the info menu item
 * stacks an InfoFragment on top, which the back item pops. Every menu item is also passed to
 * PdfTestActivity, which handles the feedback, message and update-check items.
 */
package com.obnomex.pdftest;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.obnomex.resources.Ids;
import com.obnomex.resources.Layouts;

public class PdfTestMainActivity extends PdfTestActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Layouts.activity_main);

		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Created on every call but attached only on the first creation.
		PageGridFragment grid = new PageGridFragment();
		// Added only on the first create; after recreation the restored grid is kept as it is.
		if (savedInstanceState == null) {
			fragmentTransaction.add(Ids.fragment_container, grid);
			fragmentTransaction.commit();
		}
	}

	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		FragmentManager fragmentManager = this.getFragmentManager();
		if (item.getItemId() == Ids.menu_back) {
			// Pops only when something is on the back stack, which here means an info fragment.
			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStack();
			}
		}
		else if (item.getItemId() == Ids.menu_info) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(Ids.fragment_container, new InfoFragment());
			// Put on the back stack so that menu_back or the system back key removes it and
			// returns to the grid.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	}
}
