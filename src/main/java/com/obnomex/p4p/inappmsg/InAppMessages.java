/*
 * Keeps the current list of in-app messages in a replaceable singleton and records, per device,
 * which messages were read and how many defers each has left. refresh fetches the list over HTTP,
 * parses it into InappMessage objects and swaps it in under the instance lock. Read ids are stored
 * as a string set, and remaining defers as int keys "defer.<id>", in one private preferences file.
 * dispatch either spends a defer or falls through to markShown, which records the id and starts a
 * one-off confirmation request.
 */
package com.obnomex.p4p.inappmsg;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import org.json.JSONArray;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The in-app messages of the message server. refresh() loads the current list (GET
 * messagesUrl?udid=..&format=..&app_version=..&application_id=.., reply: a JSON array of
 * {id, type, body, viewUrl?, deferCount?}). Which messages were read, and how often each may
 * still be put off, is kept in the preferences "InAppMessages"; a read message is confirmed to
 * the server (GET confirmUrl?udid=..&id=..).
 */
public final class InAppMessages {

	private static final String PREFS = "InAppMessages";
	private static final String KEY_READ = "read";
	private static final String DEFER_PREFIX = "defer.";

	private static InAppMessages instance = null;

	private final String messagesUrl;
	private final String confirmUrl;
	private final int formatVersion;
	private final ArrayList<InappMessage> messages = new ArrayList<InappMessage>();

	private InAppMessages(String messagesUrl, String confirmUrl, int formatVersion) {
		this.messagesUrl = messagesUrl;
		this.confirmUrl = confirmUrl;
		this.formatVersion = formatVersion;
	}

	/**
	 * Sets the server URLs; the messages loaded so far are kept until the next refresh.
	 */
	public static synchronized void init(String messagesUrl, String confirmUrl, int formatVersion) {
		// A new instance replaces the old one, so URLs and format change together; copying the
		// messages keeps getAllMessages from going empty until the next refresh.
		InAppMessages next = new InAppMessages(messagesUrl, confirmUrl, formatVersion);
		if (instance != null) {
			next.messages.addAll(instance.getAllMessages());
		}
		instance = next;
	}

	/**
	 * @return the messages; without init, an instance without server and messages
	 */
	public static synchronized InAppMessages getInstance() {
		if (instance == null) {
			// With null URLs, refresh and confirm return at once, so this fallback never contacts
			// a server.
			instance = new InAppMessages(null, null, AppConfig.formatVersion);
		}
		return instance;
	}

	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String udid() {
		// When DeviceSettings has no instance, an empty udid is sent instead of failing.
		return DeviceSettings.getInstance() == null ? "" : DeviceSettings.getInstance().getDeviceId();
	}

	private static String encode(String value) {
		try {
			// A null value is sent empty; the catch covers the checked
			// UnsupportedEncodingException.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Loads the message list from the server; runs on a background thread.
	 * @return true if the list has been loaded
	 */
	public boolean refresh() {
		if (messagesUrl == null || messagesUrl.length() == 0) {
			return false;
		}
		try {
			// A URL that already contains '?' gets its parameters joined with '&', otherwise a '?'
			// starts the query.
			String url = messagesUrl + (messagesUrl.indexOf('?') < 0 ? "?" : "&") + "udid=" + encode(udid())
					+ "&format=" + formatVersion
					+ "&app_version=" + encode(AppConfig.instance.getAppVersion())
					+ "&application_id=" + encode(AppConfig.instance.getDisplayName());
			HttpResult<String> reply = HttpHelper.fetchDefault(url);
			// A non-OK status keeps the old list and reports false.
			if (!reply.isHttpOk()) {
				return false;
			}
			JSONArray array = new JSONArray(reply.getBody());
			// Parses into a local list first, so a bad entry throws before the shared list is
			// touched and the old messages remain.
			ArrayList<InappMessage> loaded = new ArrayList<InappMessage>();
			SharedPreferences prefs = prefs();
			for (int i = 0; i < array.length(); i++) {
				InappMessage msg = InappMessage.fromJson(array.getJSONObject(i));
				// The defers already used are taken off the server's count.
				msg.deferCount = prefs.getInt(DEFER_PREFIX + msg.getId(), msg.deferCount);
				loaded.add(msg);
			}
			// Only the swap is locked, so readers never wait on the network.
			synchronized (this) {
				messages.clear();
				messages.addAll(loaded);
			}
			return true;
		} catch (Throwable e) {
			Log.e("InAppMessages", "refresh failed", e);
			return false;
		}
	}

	/**
	 * Same as refresh().
	 */
	public boolean process() {
		return refresh();
	}

	/**
	 * @return every current message, read or not
	 */
	public synchronized ArrayList<InappMessage> getAllMessages() {
		// Returns a copy, so callers can iterate it while a refresh replaces the list.
		return new ArrayList<InappMessage>(messages);
	}

	/**
	 * Same as getAllMessages().
	 */
	public List<InappMessage> getMessages() {
		return getAllMessages();
	}

	/**
	 * @return a new list of the messages not yet read
	 */
	public synchronized ArrayList<InappMessage> getNewMessages() {
		// The empty default means that on a fresh install every message counts as new.
		Set<String> read = prefs().getStringSet(KEY_READ, new HashSet<String>());
		ArrayList<InappMessage> result = new ArrayList<InappMessage>();
		for (InappMessage msg : messages) {
			if (!read.contains(msg.getId())) {
				result.add(msg);
			}
		}
		return result;
	}

	/**
	 * @return true if the message has not been read yet
	 */
	public boolean isNew(InappMessage message) {
		return !prefs().getStringSet(KEY_READ, new HashSet<String>()).contains(message.getId());
	}

	/**
	 * Marks the message as read and confirms it to the server.
	 * @param context unused, may be null
	 */
	public void markShown(Context context, InappMessage message) {
		if (message == null) {
			return;
		}
		SharedPreferences prefs = prefs();
		// Copies the stored set before adding to it, since the set returned by getStringSet must
		// not be modified.
		Set<String> read = new HashSet<String>(prefs.getStringSet(KEY_READ, new HashSet<String>()));
		// add returns false for an id already read, so a message is stored and confirmed only
		// once.
		if (read.add(message.getId())) {
			// commit writes synchronously, so the read mark is saved before the confirmation
			// starts.
			prefs.edit().putStringSet(KEY_READ, read).commit();
			confirm(message);
		}
	}

	/**
	 * Handles a message the user has seen: with defer set and defers left it is put off (one defer
	 * less, it stays new), otherwise it is marked as read.
	 * @param context unused, may be null
	 */
	public void dispatch(Context context, InappMessage message, boolean defer) {
		// Example: deferCount 2 with defer set drops to 1 and the message stays new; at 0, or
		// without defer, it is marked read.
		if (defer && message.getDeferCount() > 0) {
			message.deferCount--;
			synchronized (this) {
				// The caller's object may be a separate copy, for example one from a Parcel, so
				// the new count is also written onto the list entry with the same id.
				for (InappMessage msg : messages) {
					if (msg.equals(message)) {
						msg.deferCount = message.deferCount;
					}
				}
			}
			// Saved under "defer.<id>", which refresh reads back in place of the server's count.
			prefs().edit().putInt(DEFER_PREFIX + message.getId(), message.deferCount).commit();
		} else {
			markShown(context, message);
		}
	}

	/**
	 * Tells the server on a background thread that the message has been read.
	 */
	private void confirm(final InappMessage message) {
		if (confirmUrl == null || confirmUrl.length() == 0) {
			return;
		}
		// Runs on a plain new thread, so the caller never waits on the server; the reply is not
		// read and failures are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpHelper.fetchDefault(confirmUrl + (confirmUrl.indexOf('?') < 0 ? "?" : "&") + "udid=" + encode(udid()) + "&id=" + encode(message.getId()));
				} catch (Throwable e) {
					Log.e("InAppMessages", "confirm failed", e);
				}
			}
		}).start();
	}
}
