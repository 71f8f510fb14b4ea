/*
 * Keeps per-account, per-device settings in an encrypted settings file and derives the device
 * identity from the Wi-Fi MAC address. initialize builds the single instance from an account key
 * and the MAC-based wifi id, and must run before getInstance is used. The MAC comes from the Wi-Fi
 * service, the wlan0 address file or the wlan0 interface, preferring a casing for which a settings
 * file already exists, and is cached statically. Static helpers report network state, language and
 * build data, while networkAllowed is cleared by blockNetwork and set again by NetworkStateHandler
 * as the watched server answers.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.events.Events;
import com.obnomex.p4p.billing.DataCache;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.paylib.UserSession;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.SecureSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceSettings extends SecureSettings {

	/**
	 * Null until the first initialize; replaced whenever the account key or the known wifi id
	 * changes.
	 */
	private static DeviceSettings instance = null;

	/**
	 * The only languages getLanguage2 may return; any other device language falls back to
	 * defaultLanguage.
	 */
	private static String[] languages = {"de", "en", "fr", "cs", "es", "pl", "tr"};
	private static String defaultLanguage = "de";
	
	private String
		server = AppConfig.instance.helpUrl, accountKey, wifiId,
		language = defaultLanguage;
	
	/**
	 * MD5 device id, computed on the first getDeviceId call and then kept for the life of this
	 * instance.
	 */
	private String deviceHash = null;

	/**
	 * Shared with NetworkStateHandler, which writes each probe result into it; starts true, so
	 * requests are allowed until blockNetwork runs.
	 */
	static AtomicBoolean networkAllowed = new AtomicBoolean(true);
	
	private Calendar calendar = Calendar.getInstance();
	
	public static String getAndroidId(Context context) {

		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	} 
	
	/**
	 * Shared by all instances; a null lookup result is stored too, which leaves the cache empty,
	 * so the lookup reruns on the next call.
	 */
	private static String cachedMac = null;
	/**
	 * Hash of the MAC in the casing opposite to the one returned, set only on the file or
	 * interface path; shown by getDeviceIdLabel.
	 */
	private static String cachedDeviceId = null;
	
	/**
	 * Tries the sources in order and returns the first usable address, or null when every source
	 * fails or any step throws.
	 */
	private static String readMacAddress(WifiManager wifiMan) {
		
		if (cachedMac != null) return cachedMac;
		
		try {
				
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			
			String mac = wifiInf.getMacAddress();
			// On API level 22 or lower the Wi-Fi service address is used as given, unless it
			// equals the fixed 02:00:00:00:00:00 value.
			if (Build.VERSION.SDK_INT <= 22 && !mac.equalsIgnoreCase("02:00:00:00:00:00")) {
				
				cachedMac = mac;
				return mac;
			}
			
			mac = readWlanAddressFile();
			if (mac != null) {
				
				// A file address is taken at this point only if a settings file already exists for
				// its lowercase or uppercase form.
				String stored = findStoredMac(mac);
				if (stored != null) {

					cachedMac = stored;
					return stored;
				}
			}
			
			// the interface address, if readable, replaces the file address as fallback
			String file = mac;
			mac = readWlanMac();
			if (mac != null) {
				
				file = mac;
				mac = findStoredMac(mac);
			}
			
			// When no stored settings match, the last address read is used: uppercase if
			// Build.MANUFACTURER contains the brand checked below, lowercase otherwise, with
			// cachedDeviceId hashed from the other casing; if nothing was read, null is returned.
			if (mac == null && file != null) {
				
				String manufacturer = Build.MANUFACTURER;
				if (manufacturer != null && manufacturer.toLowerCase().contains("samsung")) {
					
					mac = file.toUpperCase();
					cachedDeviceId = md5(mac.toLowerCase() +AppConfig.instance.defaultAppName);
					
				} else {
					
					mac = file.toLowerCase();
					cachedDeviceId = md5(mac.toUpperCase() +AppConfig.instance.defaultAppName);
				}
			}
			
			cachedMac = mac;
			return mac;
			
		} catch (Exception e) {}
		
		return null;
	}
	
	/**
	 * MD5 of account key, wifi id and .settings; a null wifi id is concatenated as the text null,
	 * e.g. key A with no wifi id hashes Anull.settings.
	 */
	private static String settingsFileName(String accountKey, String wifiId) {
		
		String key = accountKey +wifiId +".settings";
		return md5(key);
	}
	
	/**
	 * Rebuilds the singleton when there is none, when the account key differs, or when both old
	 * and new wifi ids are known and differ, and returns true only then. The wifi id is read on
	 * every call, which may switch Wi-Fi on for a moment.
	 */
	public static boolean initialize(Context context, String accountKey, String appKey) {
		
		boolean changed = false;
		String wifiId = getWifiId(context);

		if (instance == null || !instance.accountKey.equals(accountKey) ||
				(wifiId != null && instance.wifiId != null && !instance.wifiId.equals(wifiId))) {

			AppConfig.instance.resetUserAgent();
			// Settings file and DataCache are both named from account key plus wifi id and use the
			// same derived key, so another account or MAC casing opens a separate store.
			String settingsFileName = settingsFileName(accountKey, wifiId);
			
			byte[] seed = AppConfig.instance.getKeyA(accountKey +appKey);
			instance = new DeviceSettings(settingsFileName, seed);
			instance.accountKey = accountKey;
			instance.wifiId = wifiId;
			instance.putString(201, wifiId);
			
			DataCache.init(accountKey +wifiId +".p4pcache", defaultLanguage, AppConfig.instance.getKeyA(accountKey +appKey));
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Returns both server URLs in try order: imprintUrl first when the group's locale is ch in any
	 * case, otherwise helpUrl first.
	 */
	public static String[] getServerOrder(ProductGroup item) {
		
		String locale = item.getProperties().getLocale();
		if (locale != null && locale.equalsIgnoreCase("ch")) {
			
			return new String[] {AppConfig.instance.imprintUrl, AppConfig.instance.helpUrl};
		
		} else {
			
			return new String[] {AppConfig.instance.helpUrl, AppConfig.instance.imprintUrl};
		}
	}
	
	/**
	 * If no MAC is found it switches Wi-Fi on, polls up to 50 times with 50 ms sleeps (about 2.5
	 * seconds), then restores the Wi-Fi state saved in prev.
	 */
	public static String getWifiId(Context context) {
		
		WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		String mac = readMacAddress(wifiMan);
		boolean prev = wifiMan.isWifiEnabled();
		if (mac == null) {
		
				// Polling happens only when the enable call is accepted; otherwise null is
				// returned at once.
				if (wifiMan.setWifiEnabled(true)) {
					
					int count = 50;
					
					do {
						
						count --;
						try {
							
							Thread.sleep(50);
							
						} catch (Exception e) {}
						
						mac = readMacAddress(wifiMan);
						
					} while (mac == null && count > 0);
					
					wifiMan.setWifiEnabled(prev);
				}
		}
		
		return mac;
	}
	
	public static DeviceSettings getInstance() {
		
		return instance;
	}
	
	/**
	 * Private, so instances come only from initialize; load reads any existing settings file
	 * straight away, which needs App.getInstance() to be set.
	 */
	private DeviceSettings(String fileName_, byte[] seed_) {

		super(App.getInstance().getApplicationContext(), fileName_, seed_);
		
		load();
	}
	
	public final void setServer(String value) {
		
		server = value;
	}
	
	/**
	 * Stores the value under key 11 and saves; App.onAppIdChanged fires only when old and new
	 * values are both non-null and differ ignoring case, so a first set or a clear to null stays
	 * silent.
	 */
	public final void setAccountId(String value) {

		String stored = getString(11, null);
		putString(11, value);
		save();

		if (value != null && stored != null && !stored.equalsIgnoreCase(value)) {
			
			App.getInstance().onAppIdChanged(value);
		}
	}

	public final void setSsoId(String id) {
		
		String prev = getString(15, null);
		putString(15, id);
		save();
		
		// True whenever the id changes, counting null to value and value to null, e.g. prev x with
		// id null fires, while both null does not.
		if ((id != null || prev != null) && (id == null || !id.equals(prev))) {
			
			App.getInstance();
			// Cloud sync is reset before the event only while the network error flag is set.
			if (AppConfig.networkError) CloudSync.reset();
			Events.post("evSsoIdChanged", id);
		}
	}
	
	public final String getDeviceId() {

		App.getInstance();
		App.isSandbox();
		
		// Hashes wifi id plus app name; a null wifi id still hashes, as the text null followed by
		// the app name.
		if (deviceHash == null) {
		
			deviceHash = md5(getWifiId(App.getInstance().getApplicationContext()) +AppConfig.instance.defaultAppName);
		}
		
		return deviceHash;
	}
	
	/**
	 * Shows the device id, followed in parentheses by cachedDeviceId when the MAC came from the
	 * file or interface path, so both casings' hashes are visible.
	 */
	public final String getDeviceIdLabel() {
		
		if (cachedDeviceId == null) return getDeviceId();
		
		return getDeviceId() +" ( " +cachedDeviceId +" )";
	}
	
	/**
	 * Generates a hash (MD5) from a string 
	 * @param text to hash
	 * @return the hash as hex string
	 */
	public static String md5(String text) {
	    
		String hashValue = null;
		
		try {
			
			 MessageDigest digest = MessageDigest.getInstance("MD5");
	         digest.update(text.getBytes());
	         byte[] digestBytes = digest.digest();
	         StringBuffer buffer = new StringBuffer();
	          
	         // Each byte is masked to 0..255 and padded to two hex digits, e.g. 0x0A gives 0a and
	         // -1 gives ff, so a 16-byte digest yields 32 characters.
	         for (int i = 0; i < digestBytes.length; ++i) {
	             String hexDigit = Integer.toHexString(0xFF & digestBytes[i]);
	             while (hexDigit.length() < 2) hexDigit = "0" + hexDigit;
	             buffer.append(hexDigit);
	         }
	          
	         hashValue = buffer.toString();
	         
		} catch (NoSuchAlgorithmException e) {}
		
		return hashValue;
	}

	
	/**
	 * Probes for a settings file under the session's account uid, or a fixed placeholder uid when
	 * there is no session, first with the lowercase and then the uppercase MAC; returns the casing
	 * whose file opens, or null.
	 */
	private static String findStoredMac(String mac) {
		
		String account = UserSession.getInstance() == null ? "NULL_ACCOUNT_UID" :
			UserSession.getInstance().getAccountUid();
		
		String filename = null;
		try {
			
			filename = mac.toLowerCase();
			String fn = settingsFileName(account, filename);
			App.getInstance().openFileInput(fn).close();
			
			// cachedDeviceId is hashed from the opposite casing to the one returned.
			cachedDeviceId = md5(filename.toUpperCase() +AppConfig.instance.defaultAppName);
			return filename;
			
		} catch (Throwable ex) {}
		
		try {
			
			filename = mac.toUpperCase();
			String fn = settingsFileName(account, filename);
			App.getInstance().openFileInput(fn).close();
			
			cachedDeviceId = md5(filename.toLowerCase() +AppConfig.instance.defaultAppName);
			return filename;
			
		} catch (Throwable ex) {}
			
		return null;
	}
	

	private static StringBuffer networkLog = new StringBuffer();

	private static void logLine(String line) {
		
		networkLog.append(line);
		networkLog.append('\n');
	}

	/**
	 * True only when an active network exists and is both connected and available; the log is
	 * cleared first so it holds just this check's lines.
	 */
	public static boolean isNetworkAvailable() {

		boolean result = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		networkLog.setLength(0);
		logLine("NI: " +(activeNetworkInfo == null ? "NULL" : "OK"));
		
		if (activeNetworkInfo != null) {
			
			logLine("Available: " +activeNetworkInfo.isAvailable());
			logLine("isConnected: " +activeNetworkInfo.isConnected());
			logLine("isConnecting: " +activeNetworkInfo.isConnectedOrConnecting());
		}
		
		result = (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable());
		logLine("netResult: " +result);
		return result;
	}
	
	public static boolean isNetworkAllowed() {
		
		return networkAllowed.get();
	}

	/**
	 * A state read from the cache is out of date once the server may be asked again, i.e. while
	 * the network is not blocked.
	 */
	public static boolean isCacheInvalidated() {
		
		return networkAllowed.get();
	}

	public final String getAccountId() {
		
		return getString(11, null);
	}

	
	/**
	 * Returns the device language when listed, with ca mapped to es and an empty or unlisted
	 * language giving de, e.g. fr returns fr and it returns de.
	 */
	public static String getLanguage2() {
		
		String lang = Locale.getDefault().getLanguage();
		
		if (lang == null || lang.length() == 0) lang = defaultLanguage;
		if (lang.equals("ca")) lang = "es";
		
		for (int m = 0; m < languages.length; m++) {
		
			if (languages[m].equals(lang)) return lang;
		}
			
		return defaultLanguage;
	}
	
	/**
	 * Maps the preference stored under key 1 to a locale tag; any value not listed here, such as
	 * en or fr, gives de_DE.
	 */
	public final String getLocale() {
		
		String pref = getString(1, defaultLanguage);
		
		if (pref.equals("de")) {
			
			return "de_DE";
			
		} else if (pref.equals("ch")) {
			
			return "de_CH";
			
		} else if (pref.equals("at")) {
			
			return "de_AT";
			
		} else if (pref.equals("cz")) {
			
			return "cs_CZ";
			
		} else if (pref.equals("es")) {
			
			return "es_ES";
			
		} else if (pref.equals("pl")) {
			
			return "pl_PL";
			
		} else if (pref.equals("tr")) {
			
			return "tr_TR";
		}
		
		return "de_DE";
	}

	/**
	 * First line of the cid file of the first MMC block device, or null if it cannot be read.
	 */
	public static String readSdCardId() {
		
		try {
			
			File sdCardFile = new File("/sys/block/mmcblk0/device/cid");
			BufferedReader reader = new BufferedReader(new FileReader(sdCardFile));
			
			return reader.readLine();
			
		} catch (Throwable tw) {}
		
		return null;
	}
	
	public static String getOsVersion() {
		
		return Build.VERSION.RELEASE;
	}
	
	public static String getDeviceModel() {
		
		return Build.MODEL;
	}
	
	/**
	 * Formats the wlan0 hardware address as colon-separated lowercase hex; returns null when there
	 * is no wlan0 interface, it has no address, or anything throws.
	 */
	private static String readWlanMac() {
		
		try {

			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface nif : all) {

	            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

	            byte[] macBytes = nif.getHardwareAddress();
	            if (macBytes == null) return null;

	            StringBuilder res1 = new StringBuilder();
	            for (byte b : macBytes) {
	            	
	                res1.append(String.format("%02X:",b));
	            }

	            // Drops the trailing colon; six bytes give exactly 17 characters, e.g.
	            // aa:bb:cc:dd:ee:ff, and longer addresses are cut to that length.
	            if (res1.length() > 0) res1.deleteCharAt(res1.length() - 1);
	            String mac = res1.toString().toLowerCase().substring(0, 17);
	            
	            return mac;
	        }
			
		} catch (Exception ex) {}
		
		return null;
	}
	
	/**
	 * Reads the first line of the wlan0 address file cut to 17 characters; a missing file returns
	 * null.
	 */
	private static String readWlanAddressFile() {
		
		String line = null;
		
		try {

			BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
			line = reader.readLine();
			line = line.substring(0, 17);
			
			reader.close();
			
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		return line;
	}

	/**
	 * Returns the package's versionName, or an empty string if the package is not found.
	 */
	public static String getAppVersion(Context context) {

		String version = "";
		PackageManager manager = context.getPackageManager();
		
		try {
			
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return version;
	}

	@Override
	public final synchronized void refreshIds() {
		
		// Read before the superclass refresh so it can be written back afterwards.
		String prev = getString(11, null);
		
		super.refreshIds();
		
		// a 10-character account id survives the refresh
		if (prev != null && prev.length() == 10) {
			
			putString(11, prev);
		}
	}
	
	public static Date getServerDate() {

		App.getInstance();
		return App.now();
	}

	/**
	 * Clears the flag at once and starts watching the URL; NetworkStateHandler then sets the flag
	 * from each probe result.
	 */
	public static void blockNetwork(String url) {

		networkAllowed.set(false);
		HttpHelper.watchServer(url, true, new NetworkStateHandler());
	}
}
