package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.compat.CompatFragment;

public class P4PFragment extends CompatFragment {

	// open action on some updated issue
	protected void handleAction(Issue issue, Object payload){
		((P4PActivity)getActivity()).openIssue(issue);
	}
	
	// when action is performed this method is called ( on online available and action accepted )
	protected void onDone(Issue issue, Object payload) {

		// apply issue update
		P4PActivity activity = (P4PActivity)getActivity();
		// The activity local is unused, because the update is applied statically.
		P4PActivity.applyIssueUpdate(issue);
	}

	// show the update popup for the issue
	public final boolean dispatchAction(Issue issue, Object payload) {
		// show popup
		return ((P4PActivity)getActivity()).showIssueUpdatePopup(this, issue, payload);
			
	}

	public final void hideKeyboard(View view) {

		// Any failure, such as no activity or no window token, is ignored.
		try {

			InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
		catch(Throwable e) {}
	}

	/**
	 * Returns false when the layout has no view with this ID.
	 */
	public static boolean hideView(View layout, int rid) {
		View view = layout.findViewById(rid);
		if(view == null) 
			return false;
		
		view.setVisibility(View.GONE);
		return true;
	}
}
