/*
 * Dialog fragment base that removes the dialog title by applying STYLE_NO_TITLE with the default
 * theme.
 */
package com.obnomex.mol;

import android.os.Bundle;

import com.obnomex.p4p.P4PDialogFragment;

public class ThemedDialogFragment extends P4PDialogFragment {
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        int style = STYLE_NO_TITLE;
        setStyle(style, 0);
	}

}
