/*
 * Loads a properties resource once, at construction, and hands out trimmed values. Values that
 * point at the fixed local server are moved to the server named by the system property.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * A settings resource that ships with the app (a properties file in res/raw). A value that starts
 * with the local server's address is moved to the server named by the system property
 * "epaper.server", if set.
 */
public final class SettingsResource {

	private static final String LOCAL_SERVER = "http://127.0.0.1:18080";

	private final Properties props = new Properties();
	/**
	 * The property is read once per instance, when the instance is built.
	 */
	private final String server = System.getProperty("epaper.server");

	/**
	 * Reads the resource.
	 * @throws IllegalStateException if the resource cannot be read
	 */
	public SettingsResource(Context context, int rawId) {
		try {
			InputStream in = context.getResources().openRawResource(rawId);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including a missing resource, becomes an unchecked exception naming the
			// resource id.
			throw new IllegalStateException("settings resource " + rawId + " not readable", e);
		}
	}

	/**
	 * @return the trimmed value, "" if missing, on the given server if it names the local one
	 */
	public String get(String key) {
		String v = props.getProperty(key, "").trim();
		// An empty property counts as unset. Only the prefix is swapped: LOCAL_SERVER followed by
		// a path becomes the property's server followed by the same path.
		if (server != null && server.length() > 0 && v.startsWith(LOCAL_SERVER)) {
			v = server + v.substring(LOCAL_SERVER.length());
		}
		return v;
	}
}
