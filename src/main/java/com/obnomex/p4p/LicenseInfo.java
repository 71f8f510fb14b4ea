package com.obnomex.p4p;

import java.util.Date;

public final class LicenseInfo {

	public String type, product, code;
	public Date startDate, endDate, lastCheck;
	public int daysLeft, level, quota;
	public boolean trial = false;
	public boolean active = false;
	
	public final boolean isPremium() {
		
		// A missing type (no type in a refused reply) is not premium.
		return LicenseTypes.instance.premiumType.equals(type) || LicenseTypes.instance.premiumPlusType.equals(type);
	}
}
