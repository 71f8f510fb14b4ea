/*
 * Crash-report settings: the default handler is skipped in demo mode, crashes upload automatically
 * only in beta builds, and each report carries the user agent.
 */
package com.obnomex.p4p;

import net.hockeyapp.android.CrashManagerListener;

final class HockeyCallbacks extends CrashManagerListener {
	
	final App app;
	
	HockeyCallbacks(App app_) {
		
		app = app_;
	}
	
	@Override
	public final boolean ignoreDefaultHandler() {
		
		return App.isDemoMode();
	}
	
	@Override
	public final boolean shouldAutoUploadCrashes() {
		
		return App.isBetaBuild();
	}

	@Override
	public final String getDescription() {

		return AppConfig.instance.getUserAgent();
	}
}
