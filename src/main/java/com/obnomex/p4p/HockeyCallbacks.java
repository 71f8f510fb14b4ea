package com.obnomex.p4p;

import net.hockeyapp.android.g;

/**
 * Supplies demo, beta and user-agent values to the crash reporter.
 */
final class HockeyCallbacks extends g {
	
	final App app;
	
	HockeyCallbacks(App app_) {
		
		app = app_;
	}
	
	@Override
	public final boolean a() {
		
		return App.isDemoMode();
	}
	
	@Override
	public final boolean b() {
		
		return App.isBetaBuild();
	}

	@Override
	public final String c() {

		return AppConfig.instance.buildUserAgent();
	}
}
