/*
 * Loads the app's settings resource into one AppStrings instance and publishes it through the
 * static strings field, which stays null until init has run. Callers read the public fields of
 * that shared instance directly, so init has to run first. Each call replaces the whole instance
 * instead of updating fields in place.
 */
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

	public String applicationId, appVersion, userAgentName, keySeedA, authUser, authPassword,
			baseUrl, keySeedB, keySeedC, restorePrefix, configListPath, displayName,
			lastMessage, paymentKey, signInServerUrl, primaryText, secondaryText, tertiaryText;
	public int pollSeconds;

	private AppStrings() {
	}

	/**
	 * Reads the settings resource into strings.
	 * @throws IllegalStateException if the resource cannot be read
	 */
	public static void init(Context context) {
		SettingsResource settings = new SettingsResource(context, R.raw.app_settings);
		// The values go into a fresh local instance that is published only at the end. A failure
		// partway, such as a pollSeconds value that is no integer making parseInt throw
		// NumberFormatException, leaves the previously published settings untouched.
		AppStrings s = new AppStrings();
		s.applicationId = settings.get("applicationId");
		s.appVersion = settings.get("appVersion");
		s.userAgentName = settings.get("userAgentName");
		s.keySeedA = settings.get("keySeedA");
		s.authUser = settings.get("authUser");
		s.authPassword = settings.get("authPassword");
		s.baseUrl = settings.get("baseUrl");
		s.keySeedB = settings.get("keySeedB");
		s.keySeedC = settings.get("keySeedC");
		s.restorePrefix = settings.get("restorePrefix");
		s.configListPath = settings.get("configListPath");
		s.displayName = settings.get("displayName");
		s.lastMessage = settings.get("lastMessage");
		s.paymentKey = settings.get("paymentKey");
		s.signInServerUrl = settings.get("signInServerUrl");
		s.primaryText = settings.get("primaryText");
		s.secondaryText = settings.get("secondaryText");
		s.tertiaryText = settings.get("tertiaryText");
		s.pollSeconds = Integer.parseInt(settings.get("pollSeconds"));
		strings = s;
	}
}
