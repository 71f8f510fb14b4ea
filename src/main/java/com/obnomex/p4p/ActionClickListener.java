package com.obnomex.p4p;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obnomex.resources.Strings;

// listener for simple update popups that ask for permission to perform some action
final class ActionClickListener implements DialogInterface.OnClickListener {

	final P4PActivity activity;

	ActionClickListener(P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {

		// Item 0 applies the update, and item 1 opens the issue. When a pendingUpdate handler is
		// set, it does the work instead and is cleared afterwards, so each handler fires at most
		// once.
		switch (whichButton) {

			case 0:

				// on the first item apply the update if the network is available
				if (DeviceSettings.isNetworkAvailable()) {

					if (activity.pendingUpdate == null)
						P4PActivity.applyIssueUpdate(this.activity.pendingIssue);
					else {
						activity.pendingUpdate.onDone(activity.pendingIssue, this.activity.pendingObject);
						activity.pendingUpdate = null;
					}
				} else {
					// Without a network, nothing is applied and the pending handler is kept.
					Toast.makeText(this.activity.getBaseContext(), Strings.noNetwork, Toast.LENGTH_LONG).show();
				}
				break;
			case 1:

				if (activity.pendingUpdate == null)
					this.activity.openIssue(this.activity.pendingIssue);
				else {
					activity.pendingUpdate.handleAction(activity.pendingIssue, this.activity.pendingObject);
					activity.pendingUpdate = null;
				}
				break;
		}

	}
}
