/*
 * Supplies app-specific answers to PushService: the default push text and the title from string
 * resources, the activity class from App, and the foreground state from GlobalAppMonitor, which
 * also decides whether a push triggers a refresh.
 */
package com.obnomex.mol;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.pushlib.PushService;
import com.newscope.epaper.waz.R;

public class GCMIntentService extends PushService {
	@Override
	protected final String getDefaultPushMessage() {
		return getString(R.string.push_default_msg_new_issue_available);
	}


	@Override
	public final Class<?> getActivityClass() {
		return App.getInstance().getActivityClass();
	}

	@Override
	public final String getTitle(Context context) {
		return context.getString(R.string.app_name);
	}

	@Override
	public final boolean isAppInForeground() {
		return GlobalAppMonitor.isAnyComponentActive();
	}

	@Override
	public final void refreshOnPush() {
		// Background init is started only while an app component is active.
		if ( GlobalAppMonitor.isAnyComponentActive()) {
			App.getInstance().startBackgroundInit(true);
		}
	}
}
