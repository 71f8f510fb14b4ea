package com.obnomex.mol;

import android.content.Context;

import com.newscope.epaper.waz.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the app, read from the settings resource that ships with it
 * (res/raw/app_settings.properties). A value that starts with the local server's address is
 * moved to the server named by the system property "epaper.server", if set.
 */
public final class AppStrings {

	private static final String LOCAL_SERVER = "http://127.0.0.1:18080";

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
		Properties props = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.app_settings);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("app settings not readable", e);
		}
		String server = System.getProperty("epaper.server");
		AppStrings s = new AppStrings();
		s.applicationId = value(props, "applicationId", server);
		s.applicationKey = value(props, "applicationKey", server);
		s.serverUrl = value(props, "serverUrl", server);
		s.archiveUrl = value(props, "archiveUrl", server);
		s.purchaseUrl = value(props, "purchaseUrl", server);
		s.statusUrl = value(props, "statusUrl", server);
		s.publisherName = value(props, "publisherName", server);
		s.loginUrl = value(props, "loginUrl", server);
		s.registerUrl = value(props, "registerUrl", server);
		s.accountUrl = value(props, "accountUrl", server);
		s.passwordUrl = value(props, "passwordUrl", server);
		s.displayName = value(props, "displayName", server);
		s.lastMessage = value(props, "lastMessage", server);
		s.paymentKey = value(props, "paymentKey", server);
		s.appName = value(props, "appName", server);
		s.primaryText = value(props, "primaryText", server);
		s.secondaryText = value(props, "secondaryText", server);
		s.tertiaryText = value(props, "tertiaryText", server);
		s.configVersion = Integer.parseInt(value(props, "configVersion", server));
		strings = s;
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
