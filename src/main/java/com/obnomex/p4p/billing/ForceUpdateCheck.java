/*
 * Decides whether the running app version must be updated, using a per-OS minimum-version table
 * found in the settings JSON under "Android" and then "minVersion". isUpdateRequired parses the
 * settings. isOutdatedFor keeps only entries whose values look like version numbers, picks the one
 * matching the device OS by longest prefix, and compares it through VersionComparator. Whenever
 * the JSON is missing or malformed, or has no usable entry, the decision falls back to the single
 * minimum from AppConfig. buildTestReport runs the same prefix lookup over a fixed list of OS
 * versions to produce display text.
 */
package com.obnomex.p4p.billing;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForceUpdateCheck {

	private AppConfig settings;
	
	public ForceUpdateCheck(AppConfig settings) {
		this.settings = settings;
	}
		
	/**
	 * Finds the entry for the longest prefix of version by trimming one character at a time, then
	 * falls back to the "default" key, else null. Example: version "4.2.1" with keys {"4.2",
	 * "default"} tries "4.2.1", then "4.2.", then matches "4.2". An empty version skips the loop
	 * and goes straight to "default".
	 */
	private static String findVersionSetting(String version, HashMap<String, String> versions) {
		String result = null;
		int length = version.length();
		for (int i = 0; i < length ; i++) {
			String vers = version.substring(0, length-i);
			if (versions.containsKey(vers)) {
				result = versions.get(vers);
				return result;
			}
		}
		if (versions.containsKey("default")) {
			result = versions.get("default");
		}
		return result;
	}
	
	/**
	 * Same prefix lookup as findVersionSetting, applied to the device OS version from AppConfig.
	 */
	private static String findSettingForOs(HashMap<String, String> versions) {
		String result = null;
		String osVersion = com.obnomex.p4p.AppConfig.getOsVersion();
		int length = osVersion.length();
		for (int i = 0; i < length; i++) {
			String vers = osVersion.substring(0, length-i);
			if (versions.containsKey(vers)) {
					result = versions.get(vers);
					return result;
			}
		}
		if (versions.containsKey("default")) {
			result = versions.get("default");
		}
		return result;
	}
	
	/**
	 * Builds human-readable report lines: first the platform table read from settings, then a
	 * built-in table, each applied to the fixed OS list in app.
	 */
	public static ArrayList<String> buildTestReport(AppConfig settings) {
		final String[] app = {"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1", "2", "2.3.3", "4.0.3", "4.0.4",
				"4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};
		
		ArrayList<String> result = new ArrayList<String>();
		result.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - " +
					"it would check old parameters ");
		
		result.add("This dialog shows results of ForceUpdateCheck for os versions: ");
		result.add(TextUtils.join(", ", app)+"\n");
		//get settings from platform JSONObject
		try {
			// minVersion is read as a string and parsed again; if either key is missing, optString
			// gives an empty string, the JSONObject constructor throws, and the catch below skips
			// the whole platform section.
			final String platformSettings = new JSONObject(settings.getSettingsJson()).optString("Android");
			final String minVerString = new JSONObject(platformSettings).optString("minVersion");
			final JSONObject minVersion = new JSONObject(minVerString);
			HashMap<String, String> apk2 = new HashMap<String, String>();
			
			Iterator<String>it = minVersion.keys();
			if (it.hasNext()) {
				result.add("This results come from current settings on platform: ");
				result.add("Platform settings: ");
			}
			while (it.hasNext()) {
				String key = it.next();
				String value = minVersion.optString(key);
				apk2.put(key, value);					
				result.add("OS: "+key + " minVersion:  "+value);
			}
			int length = app.length;
			for (int i = 0; i < length; i++) {
				result.add(app[i] + " --> " + findVersionSetting(app[i], apk2));
			}
			result.add("");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//get settings from test cases
		HashMap<String, String> testCases = new HashMap<String, String>();
		// Fixed table whose keys exercise odd formats such as a trailing dot, a slash and four
		// segments.
		testCases.put("2.8", "2.8.0");
		testCases.put("3.0.2", "3.0.2");
		testCases.put("4", "4.0.0");
		testCases.put("4.1", "4.1.0");
		testCases.put("4.1.1", "4.1.1");
		testCases.put("4.1.10", "4.1.10");
		testCases.put("4.1.15", "4.1.15");
		testCases.put("4.1/2.3", "4.1.3");
		testCases.put("4.2.11", "4.2.11");
		testCases.put("4.3", "4.3.0");
		testCases.put("4.3.1.1", "4.3.1");
		testCases.put("5.", "5.0.0");
		testCases.put("10", "10.0.0");
		testCases.put("42.1.1", "42.0.0");
		
		result.add("This results come from test cases set in ForceUpdateCheck class: ");
		
		result.add("Test settings: ");
		Set<String> testVersion = testCases.keySet();
		Iterator<String> tv = testVersion.iterator(); 
		while (tv.hasNext()) {
			String key = tv.next();
			String value = testCases.get(key);
			result.add("OS: "+key + " minVersion:  "+value);
		}
		result.add("");
		int length = app.length;
		for (int i = 0; i < length; i++) {
			result.add(app[i] + " --> " + findVersionSetting(app[i], testCases));
		}
		
		return result;
	}
	
	/**
	 * A null platform object or a missing minVersion object falls back to the AppConfig minimum.
	 */
	private boolean isOutdatedFor(JSONObject platform, String version) {
		if (platform == null) {
			return isOutdatedByDefault(version);
		}
		final JSONObject minVersion = platform.optJSONObject("minVersion");
		if (minVersion == null) {
			return isOutdatedByDefault(version);
		}
		
		final HashMap<String, String> apk2;
		apk2 = new HashMap<String, String>();
		
		Iterator<String>it = minVersion.keys();
		while (it.hasNext()) {
			String key = it.next();
			String value = minVersion.optString(key);
			
			boolean isVersion = true;
			// Skips empty values and any value containing a letter, so only numeric version
			// strings can become the device's minimum.
			if (value == null || value.length() == 0 
					|| Pattern.matches(".*[a-zA-Z].*", value)) {
				isVersion = false;
			}
			if (!isVersion) {
				continue;
			}
			apk2.put(key, value);
		}
		
		String minAndVersionForDevice = findSettingForOs(apk2);
    	// No matching OS entry and no "default" key: fall back to the AppConfig minimum.
    	if (minAndVersionForDevice == null || minAndVersionForDevice.length() == 0) {
    		return isOutdatedByDefault(version);
    	} else {
    		return VersionComparator.compareVersions(minAndVersionForDevice, version) == -1;
    	} 
	}
	
	private boolean isOutdatedByDefault(String version) {
		App.getInstance().isSandbox();
		App.getInstance().isAmazonBuild();
		return VersionComparator.compareVersions(settings.getMinAndroidAppVersion(), version) == -1;
	}
	
	/**
	 * Returns true if force update is required
	 */
	public final boolean isUpdateRequired(String version) {
		
		JSONObject pobj = null;
		
		// Without any settings JSON, only the AppConfig minimum can decide.
		if (settings.getSettingsJson() == null) {
			return isOutdatedByDefault(version);	
		}
		
		try {
			 pobj = new JSONObject(settings.getSettingsJson());			 
		} catch (JSONException e) {
			// Malformed settings JSON is treated like missing settings.
			return isOutdatedByDefault(version);	
		}		
		
		App.getInstance().isSandbox();
		App.getInstance().isAmazonBuild();
		JSONObject platform = pobj.optJSONObject("Android");
		
		return isOutdatedFor(platform, version);
	}
	
}
