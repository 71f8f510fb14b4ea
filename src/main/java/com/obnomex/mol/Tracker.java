/*
 * Usage tracking funnelled through send, which logs only when the consent is known and accepted.
 * The consent lives in two static flags for the process and, when persisted, in the preference.
 * isInitialized loads a stored answer into the flags the first time it finds one. The label
 * helpers leave a %s placeholder for the caller to fill.
 */
package com.obnomex.mol;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obnomex.p4p.billing.Issue;

import java.text.SimpleDateFormat;
import java.util.Collection;

/**
 * Usage tracking. The user's consent is kept in the app preferences; the analytics service itself
 * is not part of the app, so accepted events are only written to the log and go nowhere else.
 */
public final class Tracker {

	private static final String TAG = "Tracker";

	/**
	 * Preference holding the user's answer to the tracking opt-in (absent until answered).
	 */
	private static final String PREF_CONSENT = "prefTrackingConsent";

	/**
	 * enabled holds a decision only while initialized is true; before that, send ignores it.
	 */
	private static boolean initialized = false;
	private static boolean enabled = false;

	private Tracker() {
	}

	/**
	 * True once the tracking decision is known: set in this process or answered before.
	 */
	public static boolean isInitialized() {
		// The stored answer is read only once. After that the flags win, so a process-only
		// decision made without persist is not overridden by the preference.
		if (!initialized && MOLApp.getPreferences().contains(PREF_CONSENT)) {
			enabled = MOLApp.getPreferences().getBoolean(PREF_CONSENT, false);
			initialized = true;
		}
		return initialized;
	}

	/**
	 * The stored consent; false until the user accepted.
	 */
	public static boolean isGa2Enabled() {
		// Reads the preference on every call, unlike send, so a consent given only for the process
		// is not reflected here.
		return MOLApp.getPreferences().getBoolean(PREF_CONSENT, false);
	}

	/**
	 * Turns tracking on or off for this process; with persist the answer is stored as well.
	 */
	public static void setTrackingConsent(Context context, boolean accept, boolean persist) {
		if (persist) {
			// commit writes the preference before returning.
			MOLApp.getPreferencesEditor().putBoolean(PREF_CONSENT, accept).commit();
		}
		enabled = accept;
		initialized = true;
	}

	public static void trackEvent(Context context, String action, String label, long value) {
		send("event", action, label, value);
	}

	public static void trackScreen(Context context, String screen) {
		send("screen", screen, null, 0L);
	}

	/**
	 * One event per issue, labelled with the issue's source.
	 */
	public static void trackIssueEvent(Context context, String action, Collection<Issue> issues) {
		if (issues != null) {
			for (Issue issue : issues) {
				// Example: two issues give two events with the same action, each labelled by its
				// own getSource.
				send("event", action, getSource(issue), 0L);
			}
		}
	}

	public static void activityStarted(Activity activity) {
		send("activity", "start", activity.getClass().getSimpleName(), 0L);
	}

	public static void activityStopped(Activity activity) {
		send("activity", "stop", activity.getClass().getSimpleName(), 0L);
	}

	/**
	 * Name and date of the issue, e.g. "Zeitung 01.02.2024"; empty for no issue.
	 */
	public static String getSource(Issue issue) {
		if (issue == null) {
			return "";
		}
		// A new formatter on each call, with the release date written as two-digit day and month
		// and a four-digit year.
		return issue.getName() + " " + new SimpleDateFormat("dd.MM.yyyy").format(issue.getReleaseDate());
	}

	/**
	 * Page view label of the reader; %s takes the page number.
	 */
	public static String getPdfTrackingFormat(Issue issue) {
		return "Lesemodus / Seitenansicht / " + getSource(issue) + " / Seite %s";
	}

	/**
	 * Article view label of the reader; %s takes the article title.
	 */
	public static String getArticleTrackingFormat(Issue issue) {
		return "Lesemodus / Artikelansicht / " + getSource(issue) + " / %s";
	}

	private static void send(String type, String action, String label, long value) {
		if (isInitialized() && enabled) {
			// Example: send("screen", "Kiosk", null, 0) logs "screen: Kiosk (0)"; a non-null label
			// adds " / " and the label after the action.
			Log.d(TAG, type + ": " + action + (label != null ? " / " + label : "") + " (" + value + ")");
		}
	}
}
