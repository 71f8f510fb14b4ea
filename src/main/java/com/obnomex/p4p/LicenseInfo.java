package com.obnomex.p4p;

import java.util.Date;

public final class LicenseInfo {

	public String type, product, code;
	public Date startDate, endDate, lastCheck;
	public int daysLeft, level, quota;
	public boolean trial = false;
	public boolean active = false;
	
	public final boolean isPremium() {
		
		// Throws NullPointerException when type is null.
		return type.equals(LicenseTypes.instance.premiumType) || type.equals(LicenseTypes.instance.premiumPlusType);
	}
}
