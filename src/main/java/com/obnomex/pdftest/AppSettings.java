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

	public String appName, appId, serverUrl, apiKey, publisherId, kioskId, storeUrl, trackingId,
			feedbackEmail, supportUrl, imprintUrl, privacyUrl, termsUrl, faqUrl, shareText, senderId,
			displayName, lastMessage, resourceString;
	public int versionCode;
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
		s.appName = settings.get("appName");
		s.appId = settings.get("appId");
		s.serverUrl = settings.get("serverUrl");
		s.apiKey = settings.get("apiKey");
		s.publisherId = settings.get("publisherId");
		s.kioskId = settings.get("kioskId");
		s.storeUrl = settings.get("storeUrl");
		s.trackingId = settings.get("trackingId");
		s.versionCode = Integer.parseInt(settings.get("versionCode"));
		s.feedbackEmail = settings.get("feedbackEmail");
		s.supportUrl = settings.get("supportUrl");
		s.imprintUrl = settings.get("imprintUrl");
		s.privacyUrl = settings.get("privacyUrl");
		s.termsUrl = settings.get("termsUrl");
		s.faqUrl = settings.get("faqUrl");
		s.shareText = settings.get("shareText");
		s.senderId = settings.get("senderId");
		s.displayName = settings.get("displayName");
		s.lastMessage = settings.get("lastMessage");
		s.hasError = Boolean.parseBoolean(settings.get("hasError"));
		s.resourceString = settings.get("resourceString");
		current = s;
	}
}
