package com.obnomex.mol;

/**
 * Fixed answers: offline mode and paywall always on, fixed strings for the app group and host.
 */
public class CloneMOLApp extends MOLApp {
	@Override
	public final String getAppGroupName() {
		return "NEWS";
	}

	@Override
	public final String getHostUrl() {
		
		return ".NEWS";
	}

	
	@Override
	public final boolean isOfflineMode() {
		
		return true;
	}
	

    @Override
    public final boolean isPaywallEnabled() {

        return true;
    }
}
