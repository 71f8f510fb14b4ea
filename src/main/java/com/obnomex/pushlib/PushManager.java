/*
 * Keeps two pieces of push state, the on/off switch and the registration id, in memory and in one
 * AES-encrypted JSON file, and reports them to the push server. init must run first: it builds the
 * single instance, which loads the file at once, and getInstance returns null before that. Every
 * change saves the whole state under the object's lock. updateServer then copies a snapshot under
 * the lock and makes the network call outside it.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.util.AesUtil;
import com.obnomex.util.FileUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/**
 * The push state of the app: whether push messages are wanted and the device's push
 * registration id, kept AES-encrypted in one file. A device with a registration id tells the
 * push server of the config (pushServerUrl, GET ?udid=..&token=..&enabled=1|0) its state whenever
 * the switch changes.
 */
public final class PushManager {

	private static PushManager instance = null;

	private final File file;
	private final byte[] key;
	/**
	 * Defaults to true, so a missing file or a file without the key means push is on.
	 */
	private boolean enabled = true;
	private String registrationId = null;

	private PushManager(String path, byte[] key) {
		this.file = new File(path);
		this.key = key;
		load();
	}

	/**
	 * Opens the push state of the file.
	 */
	public static synchronized void init(String path, byte[] key) {
		instance = new PushManager(path, key);
	}

	public static synchronized PushManager getInstance() {
		return instance;
	}

	private synchronized void load() {
		try {
			if (file.exists()) {
				// A wrong key or a damaged file throws here. The exception is only logged, and the
				// in-memory values stay as they were.
				JSONObject json = new JSONObject(AesUtil.decrypt(FileUtil.readText(file), key));
				enabled = json.optBoolean("enabled", true);
				registrationId = json.optString("registrationId", null);
			}
		} catch (Throwable e) {
			Log.e("PushManager", "push state not readable", e);
		}
	}

	private synchronized void save() {
		try {
			JSONObject json = new JSONObject();
			json.put("enabled", enabled);
			// A null id is left out rather than written, and load reads the missing key back as
			// null.
			if (registrationId != null) {
				json.put("registrationId", registrationId);
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(AesUtil.encrypt(json.toString(), key).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Throwable e) {
			Log.e("PushManager", "push state not saved", e);
		}
	}

	/**
	 * @return true if the device has the push service (Google's services framework)
	 */
	public boolean isPushSupported() {
		try {
			App.getInstance().getPackageManager().getPackageInfo("com.google.android.gsf", 0);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * @return true if push messages are wanted
	 */
	public synchronized boolean isPushEnabled(PushSwitchListener listener) {
		return enabled;
	}

	/**
	 * Switches push messages on or off; the listener gets the state once the push server has
	 * been told (on a background thread).
	 */
	public void setPushEnabled(final boolean enable, final PushSwitchListener listener) {
		synchronized (this) {
			enabled = enable;
			save();
		}
		// The server call runs on a new thread, so the caller never waits on the network. The
		// listener is called on that thread and gets the stored switch, not whether the server was
		// reached.
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateServer();
				if (listener != null) {
					listener.onPushSwitchResult(isPushEnabled(listener));
				}
			}
		}).start();
	}

	/**
	 * Keeps the registration id the push service gave and registers it if push is wanted.
	 */
	public void onRegistered(String id) {
		synchronized (this) {
			registrationId = id;
			save();
		}
		// Runs on the caller's thread; from PushService that is the IntentService worker thread.
		updateServer();
	}

	/**
	 * @return true if the push server has been told the current state
	 */
	private boolean updateServer() {
		String token;
		boolean on;
		synchronized (this) {
			token = registrationId;
			on = enabled;
		}
		// Nothing is sent without a registration id or without a configured push server url.
		if (token == null) {
			return false;
		}
		try {
			com.obnomex.p4p.billing.AppConfig config = App.getInstance().getState().getMainJson();
			String url = config.getPushServerUrl();
			if (url == null || url.length() == 0) {
				return false;
			}
			// The query is appended with "?", or with "&" if the url already has one. udid and
			// token are URL-encoded, and enabled is "1" or "0".
			url += (url.indexOf('?') < 0 ? "?" : "&") + "udid=" + URLEncoder.encode(DeviceSettings.getInstance().getDeviceId(), "UTF-8")
					+ "&token=" + URLEncoder.encode(token, "UTF-8") + "&enabled=" + (on ? "1" : "0");
			HttpResult<String> reply = HttpHelper.fetchDefault(url);
			return reply.isHttpOk();
		} catch (Throwable e) {
			Log.e("PushManager", "push server not reached", e);
			return false;
		}
	}

	/**
	 * @return true if a push message should be shown
	 */
	synchronized boolean acceptsMessages() {
		return enabled;
	}
}
