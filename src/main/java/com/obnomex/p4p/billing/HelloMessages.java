/*
 * fromJson builds an instance and replaces the static current one, which the static getters read;
 * before the first call those getters return null. The has methods compare each text with the one
 * stored under its key in a private preferences file, and the mark methods store the text there.
 * After marking, the text stops counting as new until the config sends a different one.
 */
package com.obnomex.p4p.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * Welcome, update and end-of-life texts of the config ("helloMessages": {"hello", "update",
 * "eol"}, each optional), shown while "messageActive" is set. A text counts as new until it is
 * marked shown; the shown texts are kept in the preferences, so a changed text is new again.
 * The last parsed instance serves the static getters.
 */
public final class HelloMessages {

	private static final String PREFS = "helloMessages";

	/**
	 * Replaced on every fromJson call, even by an instance without texts.
	 */
	private static HelloMessages current = null;

	private String hello, update, eol;

	private HelloMessages() {
	}

	/**
	 * A null object or an inactive flag gives an instance without texts.
	 */
	public static HelloMessages fromJson(JSONObject json, boolean messageActive) {
		HelloMessages msgs = new HelloMessages();
		if (json != null && messageActive) {
			msgs.hello = text(json, "hello");
			msgs.update = text(json, "update");
			msgs.eol = text(json, "eol");
		}
		current = msgs;
		return msgs;
	}

	private static String text(JSONObject json, String key) {
		String s = json.optString(key, null);
		// A missing key and an empty string both become null, so an empty text never counts as
		// new.
		return s == null || s.length() == 0 ? null : s;
	}

	public static String getHelloMessage() {
		return current == null ? null : current.hello;
	}

	public static String getUpdateMessage() {
		return current == null ? null : current.update;
	}

	public static String getEolMessage() {
		return current == null ? null : current.eol;
	}

	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static boolean isNew(String key, String text) {
		// Compares with equals, so any change to the text makes it new again.
		return text != null && !text.equals(prefs().getString(key, null));
	}

	private static void markShown(String key, String text) {
		if (text != null) {
			// commit writes the preference before returning; a null text is never stored.
			prefs().edit().putString(key, text).commit();
		}
	}

	public final boolean hasHello() {
		return isNew("hello", hello);
	}

	public final boolean hasUpdate() {
		return isNew("update", update);
	}

	public final boolean hasEol() {
		return isNew("eol", eol);
	}

	public final boolean hasMessages() {
		// Reads the preferences once for each text it checks, so up to three reads.
		return hasHello() || hasUpdate() || hasEol();
	}

	public final void markHelloShown() {
		markShown("hello", hello);
	}

	public final void markUpdateShown() {
		markShown("update", update);
	}

	public final void markEolShown() {
		markShown("eol", eol);
	}
}
