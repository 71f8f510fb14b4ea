/*
 * Reads the test kiosk's fixed settings from a raw resource into one AppSettings object and
 * publishes it through the static current field. Callers run load once with a Context before they
 * read current; until then current is null.
 */
package com.obnomex.pdftest;

import android.content.Context;

import com.newscope.epaper.waz.R;
import com.obnomex.util.SettingsResource;

/**
 * The settings of the test kiosk, read from the settings resource that ships with the app
 * (res/raw/pdftest_settings.properties).
 */
public final class AppSettings {

	/** The settings read by the last load. */
	public static AppSettings current = null;

	public String applicationId, appVersion, userAgentName, keySeedA, authUser, authPassword,
			storeUrl, baseUrl, helpUrl, imprintUrl, keySeedB, keySeedC, termsUrl, faqUrl, shareText,
			restorePrefix, displayName, lastMessage, resourceString;
	public int pollSeconds;
	public boolean hasError;

	private AppSettings() {
	}

	/**
	 * Reads the settings resource into current.
	 * @throws IllegalStateException if the resource cannot be read
	 */
	public static void load(Context context) {
		SettingsResource settings = new SettingsResource(context, R.raw.pdftest_settings);
		AppSettings s = new AppSettings();
		s.applicationId = settings.get("applicationId");
		s.appVersion = settings.get("appVersion");
		s.userAgentName = settings.get("userAgentName");
		s.keySeedA = settings.get("keySeedA");
		s.authUser = settings.get("authUser");
		s.authPassword = settings.get("authPassword");
		s.storeUrl = settings.get("storeUrl");
		s.baseUrl = settings.get("baseUrl");
		// Integer.parseInt throws NumberFormatException for a missing or non-numeric value, which
		// aborts load before current is assigned.
		s.pollSeconds = Integer.parseInt(settings.get("pollSeconds"));
		s.helpUrl = settings.get("helpUrl");
		s.imprintUrl = settings.get("imprintUrl");
		s.keySeedB = settings.get("keySeedB");
		s.keySeedC = settings.get("keySeedC");
		s.termsUrl = settings.get("termsUrl");
		s.faqUrl = settings.get("faqUrl");
		s.shareText = settings.get("shareText");
		s.restorePrefix = settings.get("restorePrefix");
		s.displayName = settings.get("displayName");
		s.lastMessage = settings.get("lastMessage");
		// Boolean.parseBoolean gives true only for "true" in any letter case; anything else, null
		// included, gives false.
		s.hasError = Boolean.parseBoolean(settings.get("hasError"));
		s.resourceString = settings.get("resourceString");
		// Assigned only after every key has been read, so a load that fails part way leaves the
		// previous current in place.
		current = s;
	}
}
