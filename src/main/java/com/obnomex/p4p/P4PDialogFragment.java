/*
 * A base dialog fragment that gives subclasses typed access to the P4PActivity hosting them.
 */
package com.obnomex.p4p;

import android.view.View;

import com.obnomex.p4p.compat.CompatDialogFragment;

public class P4PDialogFragment extends CompatDialogFragment {

	private View.OnClickListener dismissListener = new DismissClickListener(this);
	
	// return the activity in correct instance
	public final P4PActivity getP4PActivity() {
		// Throws ClassCastException when hosted by another activity type, and returns null while
		// detached.
		return  (P4PActivity)this.getActivity();
	}
}
