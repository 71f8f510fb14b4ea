package com.obnomex.p4p;

import android.os.Bundle;

/**
 * Main activity; initialises the app services when created.
 */
public class P4PMainActivity extends P4PActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Services start after the base setup, which sets up the dialogs.
		super.onCreate(savedInstanceState);
		
		App.getInstance().initializeServices();
		
	}

}
