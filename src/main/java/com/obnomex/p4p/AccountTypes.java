/*
 * Holds two process-wide instances that each use only one of their two fields: store carries an
 * id, TYPE a key, and the other field is null. init reads three required settings through value
 * and assigns them in order, store first, then TYPE, then LicenseTypes.instance. Until init has
 * returned, the statics must be treated as unset.
 */
package com.obnomex.p4p;

import android.content.Context;

import com.newscope.epaper.waz.R;
import com.obnomex.util.SettingsResource;

/**
 * Account constants the service and the catalog agree on, read by init from the app's settings
 * resource (res/raw/app_settings.properties): store.id is the product id prefix of free issues,
 * TYPE.key the key of the licence type in the purchase check's answer. init also sets
 * LicenseTypes.instance.
 */
public final class AccountTypes {

	/** Free issues; id is their product id prefix. */
	public static AccountTypes store = null;

	/** Licence type; key is its name in the purchase check's answer. */
	public static AccountTypes TYPE = null;

	public final String id, key;

	private AccountTypes(String id, String key) {
		this.id = id;
		this.key = key;
	}

	/**
	 * Reads the settings resource; must run before the app config is created.
	 * @throws IllegalStateException if the resource cannot be read or lacks a value
	 */
	public static void init(Context context) {
		SettingsResource settings = new SettingsResource(context, R.raw.app_settings);
		store = new AccountTypes(value(settings, "freeProductPrefix"), null);
		TYPE = new AccountTypes(null, value(settings, "licenseTypeKey"));
		// A missing value throws after the earlier assignments are done. For example, a missing
		// licenseTypeKey throws after store was set, while TYPE and LicenseTypes.instance keep
		// their former values.
		LicenseTypes.instance = new LicenseTypes(value(settings, "premiumType"), value(settings, "premiumPlusType"));
	}

	/** An empty prefix would make every product free, so each value is required. */
	private static String value(SettingsResource settings, String key) {
		String v = settings.get(key);
		if (v.length() == 0) {
			throw new IllegalStateException("app setting missing: " + key);
		}
		return v;
	}
}
