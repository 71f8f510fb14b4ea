/*
 * On click, opens a non-empty URL in whatever app handles ACTION_VIEW and then finishes the
 * activity; a null or empty URL just finishes the activity.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlClickListener implements DialogInterface.OnClickListener
{
	final P4PActivity activity;
	final String url;
	
	OpenUrlClickListener(P4PActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {

		// open url in default application
		if(this.url != null && this.url.length()>0){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, apart from the activity
			// that finishes next.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(this.url));
			activity.startActivity(intent);
		}else if(this.url != null && this.url.length()!=0)
			return;

		this.activity.finish();
	}
}
