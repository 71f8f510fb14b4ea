package com.obnomex.mol;

import android.content.Context;

import com.newscope.epaper.waz.R;
import com.obnomex.util.SettingsResource;

/**
 * The settings of the app, read from the settings resource that ships with it
 * (res/raw/app_settings.properties).
 */
public final class AppStrings {

	/** The settings read by the last init. */
	public static AppStrings strings = null;

	public String applicationId, applicationKey, serverUrl, archiveUrl, purchaseUrl, statusUrl,
			publisherName, loginUrl, registerUrl, accountUrl, passwordUrl, displayName,
			lastMessage, paymentKey, appName, primaryText, secondaryText, tertiaryText;
	public int configVersion;

	private AppStrings() {
	}

	/**
	 * Reads the settings resource into strings.
	 * @throws IllegalStateException if the resource cannot be read
	 */
	public static void init(Context context) {
		SettingsResource settings = new SettingsResource(context, R.raw.app_settings);
		AppStrings s = new AppStrings();
		s.applicationId = settings.get("applicationId");
		s.applicationKey = settings.get("applicationKey");
		s.serverUrl = settings.get("serverUrl");
		s.archiveUrl = settings.get("archiveUrl");
		s.purchaseUrl = settings.get("purchaseUrl");
		s.statusUrl = settings.get("statusUrl");
		s.publisherName = settings.get("publisherName");
		s.loginUrl = settings.get("loginUrl");
		s.registerUrl = settings.get("registerUrl");
		s.accountUrl = settings.get("accountUrl");
		s.passwordUrl = settings.get("passwordUrl");
		s.displayName = settings.get("displayName");
		s.lastMessage = settings.get("lastMessage");
		s.paymentKey = settings.get("paymentKey");
		s.appName = settings.get("appName");
		s.primaryText = settings.get("primaryText");
		s.secondaryText = settings.get("secondaryText");
		s.tertiaryText = settings.get("tertiaryText");
		s.configVersion = Integer.parseInt(settings.get("configVersion"));
		strings = s;
	}
}
