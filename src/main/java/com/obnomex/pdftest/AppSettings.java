package com.obnomex.pdftest;

import android.content.Context;

import com.newscope.epaper.waz.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the test kiosk, read from the settings resource that ships with the app
 * (res/raw/pdftest_settings.properties). A value that starts with the local server's address is
 * moved to the server named by the system property "epaper.server", if set.
 */
public final class AppSettings {

	private static final String LOCAL_SERVER = "http://127.0.0.1:18080";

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
		Properties props = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.pdftest_settings);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("pdftest settings not readable", e);
		}
		String server = System.getProperty("epaper.server");
		AppSettings s = new AppSettings();
		s.appName = value(props, "appName", server);
		s.appId = value(props, "appId", server);
		s.serverUrl = value(props, "serverUrl", server);
		s.apiKey = value(props, "apiKey", server);
		s.publisherId = value(props, "publisherId", server);
		s.kioskId = value(props, "kioskId", server);
		s.storeUrl = value(props, "storeUrl", server);
		s.trackingId = value(props, "trackingId", server);
		s.versionCode = Integer.parseInt(value(props, "versionCode", server));
		s.feedbackEmail = value(props, "feedbackEmail", server);
		s.supportUrl = value(props, "supportUrl", server);
		s.imprintUrl = value(props, "imprintUrl", server);
		s.privacyUrl = value(props, "privacyUrl", server);
		s.termsUrl = value(props, "termsUrl", server);
		s.faqUrl = value(props, "faqUrl", server);
		s.shareText = value(props, "shareText", server);
		s.senderId = value(props, "senderId", server);
		s.displayName = value(props, "displayName", server);
		s.lastMessage = value(props, "lastMessage", server);
		s.hasError = Boolean.parseBoolean(value(props, "hasError", server));
		s.resourceString = value(props, "resourceString", server);
		current = s;
	}

	/**
	 * @return the trimmed value, "" if missing, on the given server if it names the local one
	 */
	private static String value(Properties props, String key, String server) {
		String v = props.getProperty(key, "").trim();
		if (server != null && server.length() > 0 && v.startsWith(LOCAL_SERVER)) {
			v = server + v.substring(LOCAL_SERVER.length());
		}
		return v;
	}
}
