/*
 * Pairs two licence type names in final fields; the static instance stays null until assigned, so
 * readers must check it.
 */
package com.obnomex.p4p;

/**
 * The licence types that unlock issues (LicenseInfo.isPremium); set by AccountTypes.init from
 * the app's settings resource.
 */
public final class LicenseTypes {

	public static LicenseTypes instance = null;

	public final String premiumType, premiumPlusType;

	LicenseTypes(String premiumType, String premiumPlusType) {
		this.premiumType = premiumType;
		this.premiumPlusType = premiumPlusType;
	}
}
