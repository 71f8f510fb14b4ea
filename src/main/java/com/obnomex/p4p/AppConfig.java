/*
 * Holds app-wide settings in two layers: public static flags, formats and counters that modules
 * read and write directly, and an instance built from constructor arguments with the app's
 * identity, encryption secrets, credentials and service URLs. The instance methods combine these
 * stored values with device data from Build and the application's resources. They use it to
 * produce per-input keys, a device description and a user-agent string. All three key getters go
 * through one private byte mixer. The user agent is built once and reused until resetUserAgent
 * clears it.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.paylib.UserSession;
import com.obnomex.paylib.impl.PayLibProvider;
import com.obnomex.resources.Dimens;

import java.text.SimpleDateFormat;
import java.util.Locale;

// Common configuration for all app modules
public final class AppConfig {

	/**
	 * Copied from the resources module's AppConfig, a different class with the same simple name.
	 */
	public static final int defaultLimit = com.obnomex.resources.AppConfig.VALUE;

	// static configuration fields
	public static com.obnomex.p4p.billing.DialogTexts session;
	public static int retryCount = 10;

	public static boolean useLegacyPayment = false;
	public static boolean offlineMode = false;
	public static boolean demoMode = false;
	public static boolean trialMode = false;

	public static boolean dataLoaded = false;
	public static boolean updateAvailable = false;
	public static boolean purchaseInProgress = false;
	public static boolean syncing = false;
	public static boolean networkError = false;

	public static boolean loggingEnabled = false;
	/** The reader records each page shown (PdfConstants.trackPageView, the local page map). */
	public static boolean pageTrackingEnabled = false;
	public static boolean paymentPending = false;
	public static boolean restoreNeeded = false;

	public static AppConfig instance = null;

	/**
	 * 60 seconds, in milliseconds.
	 */
	public static int connectTimeout = 60 * 1000;
	public static String preferencesName = "defaultAppPreferences";
	public static final SimpleDateFormat dateFormatDashed = new SimpleDateFormat("dd-MM-yyyy");
	public static final SimpleDateFormat dateFormatDotted = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * A regular expression, not a SimpleDateFormat pattern: it matches any string that contains
	 * the literal text yyyy_MM_dd anywhere.
	 */
	public static String datePattern = ".*yyyy_MM_dd.*";
	public static int formatVersion = 1;

	public static int screenSizeMin = Dimens.DEFAULT;
	public static int screenSizeMax = Dimens.DEFAULT;

	public static int lastErrorCode = 0;
	public static int retryIndex = 0;
	public static boolean paylibEnabled = false;

	// method checking if PayLib is enabled
	public static boolean isPayLibActive() {
		// PayLib counts as active only when the flag is set and the current UserSession is the
		// PayLibProvider implementation; either condition alone gives false.
		return paylibEnabled && UserSession.getInstance() instanceof PayLibProvider;
	}

	// return app version of this module
	public static String readVersionName(Context context) {

		// The fallback "0.0.0" is returned when the package lookup throws, so callers get a
		// version-shaped string instead of an exception.
		String version = "0.0.0";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (Throwable e) {
			Log.e("getAppVersion", "Error", e);
		}
		return version;
	}

	// derive a 16 byte key from the two strings
	private static byte[] deriveKey(String first, String second, int size) {

		// Mixes the bytes of both strings into a 16-byte array over 80 steps, so each of the 16
		// positions is visited five times. The position modulo 3 picks the step: XOR with a byte
		// of first, XOR with a byte of second, or add their difference. Both strings must be
		// non-empty, because the very first step (position 5, case 2) reads from both arrays.
		final byte[] f = first.getBytes();
		final byte[] s = second.getBytes();
		final int cl = f.length;
		final int pl = s.length;
		// The walk through first starts at its length mod 7 and moves forward with wrap-around;
		// for example, a 10-byte first string starts at index 3.
		int cp = cl % 7;
		// second is read backwards from its last byte and wraps to the end after index 0.
		int pp = pl - 1;
		// Output positions start at 5 and cycle through 5..15 and then 0..4. The operation depends
		// only on the position, so each byte gets the same kind of operation on all five of its
		// visits.
		int op = 5;

		final byte[] result = new byte[16];
		for (int i = 0; i < 80; i++) {

			switch (op % 3) {
				case 0:
					result[op] ^= f[cp];
					break;
				case 1:
					result[op] ^= s[pp];
					break;
				case 2:
					// The difference is computed as an int, and the compound assignment narrows
					// the sum back to a byte, so overflow wraps.
					result[op] += (f[cp] - s[pp]);
					break;
			}

			pp--;
			if (pp < 0) pp = pl - 1;

			cp++;
			if (cp >= cl) cp = 0;

			op++;
			if (op >= 16) op = 0;
		}

		return result;
	}

	// configuration object fields
	public final String appVersion;
	public final String appName;

	public final String encryptionKeyA;
	public final String encryptionKeyB;
	public final String encryptionKeyC;

	public final String defaultAppName;

	public final String authUser;
	public final String authPassword;
	public final long pollIntervalMillis;

	public final String couponPrefix, storeId, restorePrefix;
	public final String baseUrl, imprintUrl, helpUrl, companiesUrl;
	public final long halfDayMillis, weeklyIntervalMillis;

	public final SimpleDateFormat dateTimeFormat;

	// default constructor
	public AppConfig(
			String defaultAppName,
			String appVersionString,
			String appNameString,
			String encryptionKey,
			String authUser,
			String authPassword,
			String baseUrl,
			int pollIntervals,
			String helpUrl,
			String imprintUrl,
			String encryptionKeyB,
			String encryptionKeyC,
			String restorePrefix,
			String companiesUrl) {

		// construct app properties
		this.appVersion = appVersionString;
		this.appName = appNameString;
		this.defaultAppName = defaultAppName;

		// construct encryption properties
		this.encryptionKeyA = encryptionKey;
		this.encryptionKeyB = encryptionKeyB;
		this.encryptionKeyC = encryptionKeyC;

		this.authUser = authUser;
		this.authPassword = authPassword;

		// construct API properties
		this.pollIntervalMillis = pollIntervals * 1000;
		this.couponPrefix = "COUPON-";
		// storeId comes from the store account type, not from a constructor argument.
		this.storeId = AccountTypes.store.id;
		// A null restorePrefix falls back to the built-in prefix; couponPrefix is always fixed.
		this.restorePrefix = restorePrefix != null ? restorePrefix : "Restored-Abo-";

		// construct store properties
		this.baseUrl = baseUrl;
		// companiesUrl is a path appended to baseUrl; when null is passed, the default
		// "/pdf/companies_v2.json" is appended instead.
		this.companiesUrl = this.baseUrl + (companiesUrl != null ? companiesUrl : "/pdf/companies_v2.json");
		// Null help and imprint URLs become empty strings, so readers can test the length instead
		// of checking for null.
		this.helpUrl = helpUrl != null ? helpUrl : "";
		this.imprintUrl = imprintUrl != null ? imprintUrl : "";

		// construct miscellaneous properties
		this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 12 hours is 43,200,000 ms and the weekly value is 604,800,000 ms; both fit in an int
		// before widening to long.
		this.halfDayMillis = 1000 * 60 * 60 * 12;
		this.weeklyIntervalMillis = 7 * 24 * 1000 * 60 * 60;
	}

	public final String getDisplayName() {
		// A null or empty display name falls back to the defaultAppName given to the constructor.
		return this.displayName != null && this.displayName.length() != 0 ? this.displayName : this.defaultAppName;
	}

	public final void setDisplayName(String s) {
		this.displayName = s;
	}

	public final void setAuthorized(boolean b) {
		this.authorized = b;
	}

	public final boolean isAuthorized() {
		return this.authorized;
	}

	public final byte[] getKeyA(String input) {
		// Each of the three key getters mixes its own stored secret with the caller's input
		// through deriveKey, returning a new 16-byte array on every call.
		return deriveKey(this.encryptionKeyA, input, 16);
	}

	public final String getAppVersion() {
		String version = "0.0.0";
		try {
			version = this.appVersion;
		}
		catch (Throwable e) {
			Log.e("getAppVersion", "Error", e);
		}
		return version;
	}

	public final byte[] getKeyB(String input) {
		return deriveKey(this.encryptionKeyB, input, 16);
	}

	public final byte[] getKeyC(String input) {
		return deriveKey(this.encryptionKeyC, input, 16);
	}

	public final String getDeviceDescription() {
		// Produces the form "<manufacturer> / <model> ( <screen class> )", where the screen class
		// is a label such as normal-hdpi.
		return Build.MANUFACTURER + " / " + Build.MODEL + " ( " + getScreenClass() + " )";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPlatform() {
		App.getInstance();
		App.isSandbox();
		App.getInstance();
		App.isAmazonBuild();
		// The returned value is always "android".
		return "android";
	}

	public final void resetUserAgent() {
		// The next getUserAgent call then rebuilds the string from the current device values.
		cachedAgentString = null;
	}
	public static String getScreenClass() {

		// Only the size bits of screenLayout are kept for the switch below.
		int screenLayout = App.getInstance().getResources().getConfiguration().screenLayout;
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		int density = App.getInstance().getResources().getDisplayMetrics().densityDpi;

		String screen;
		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:

				// Each density bound allows 20 dpi above the standard constant. With LOW 120,
				// MEDIUM 160, HIGH 240 and XHIGH 320, a 260 dpi device is still hdpi and a 261 dpi
				// device moves up a bucket. Above HIGH+20, the label takes the xlarge prefix
				// whatever the size bucket.
				screen = (density <= DisplayMetrics.DENSITY_LOW + 20) ? "small-ldpi" : ((density <= DisplayMetrics.DENSITY_MEDIUM + 20) ? "small-mdpi" : ((density <= DisplayMetrics.DENSITY_HIGH + 20) ? "small-hdpi" : ((density <= DisplayMetrics.DENSITY_XHIGH + 20) ? "xlarge-xhdpi" : "xlarge-xxhdpi")));
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screen = (density <= DisplayMetrics.DENSITY_LOW + 20) ? "normal-ldpi" : ((density <= DisplayMetrics.DENSITY_MEDIUM + 20) ? "normal-mdpi" : ((density <= DisplayMetrics.DENSITY_HIGH + 20) ? "normal-hdpi" : ((density <= DisplayMetrics.DENSITY_XHIGH + 20) ? "xlarge-xhdpi" : "xlarge-xxhdpi")));
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screen = (density <= DisplayMetrics.DENSITY_LOW + 20) ? "large-ldpi" : ((density <= DisplayMetrics.DENSITY_MEDIUM + 20) ? "large-mdpi" : ((density <= DisplayMetrics.DENSITY_HIGH + 20) ? "large-hdpi" : ((density <= DisplayMetrics.DENSITY_XHIGH + 20) ? "xlarge-xhdpi" : "xlarge-xxhdpi")));
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screen = (density <= DisplayMetrics.DENSITY_LOW + 20) ? "xlarge-ldpi" : ((density <= DisplayMetrics.DENSITY_MEDIUM + 20) ? "xlarge-mdpi" : ((density <= DisplayMetrics.DENSITY_HIGH + 20) ? "xlarge-hdpi" : ((density <= DisplayMetrics.DENSITY_XHIGH + 20) ? "xlarge-xhdpi" : "xlarge-xxhdpi")));
				break;
			default:
				// Any size bucket other than the four named ones, such as undefined, yields
				// "unknown screen".
				screen = "unknown screen";
				break;
		}

		return screen;
	}

	/**
	 * Starts false and changes only through setAuthorized.
	 */
	private boolean authorized = false;

	private byte[] cachedKeyA = null;
	private byte[] cachedKeyB = null;
	private byte[] cachedKeyC = null;
	private String cachedAgentString = null;
	private String cachedValue = null;
	private String displayName = null;

	public String smallCoverUrlFormat, largeCoverUrlFormat, zipUrlFormat;
	public int sessionId;
	public boolean hasError = false;
	public String lastMessage = "";

	public final String getUserAgent() {

		// The string is built once and then cached; resetUserAgent clears the cache.
		if (this.cachedAgentString != null) return this.cachedAgentString;

		// Resulting shape: "appName version (Android release;size-density;locale;manufacturer /
		// model) - deviceId".
		StringBuilder builder = new StringBuilder(this.appName);

		// add attributes second version, os, screen attributes and density
		builder.append(' ');
		builder.append(this.appVersion);
		builder.append(' ');
		App.getInstance();
		App.isSandbox();
		builder.append('(');
		builder.append("Android ");
		builder.append(Build.VERSION.RELEASE);
		builder.append(';');

		// include screen dimension and density in the string
		int screenLayout = App.getInstance().getResources().getConfiguration().screenLayout;
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

		final DisplayMetrics display = App.getInstance().getResources().getDisplayMetrics();

		// Unlike getScreenClass, an unmatched size bucket appends nothing here, so that segment
		// starts directly with '-'.
		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				builder.append("large");
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				builder.append("xlarge");
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				builder.append("small");
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				builder.append("normal");
				break;
		}

		builder.append('-');

		// These thresholds have no 20 dpi tolerance: a 260 dpi device is reported as xhdpi here,
		// while getScreenClass calls it hdpi.
		if (display.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			builder.append("ldpi");
		} else if (display.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			builder.append("mdpi");
		} else if (display.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			builder.append("hdpi");
		} else {
			builder.append("xhdpi");
		}

		builder.append(';');
		Locale locale = App.getInstance().getResources().getConfiguration().locale;
		builder.append(locale.toString());

		builder.append(';');
		builder.append(Build.MANUFACTURER + " / " + Build.MODEL);
		builder.append(')');
		builder.append(" - ");
		String udid = null;
		// When DeviceSettings has no instance yet, or the id is empty, the placeholder "unknown
		// udid" is used.
		if (DeviceSettings.getInstance() != null) udid = DeviceSettings.getInstance().getDeviceId();
		if (udid != null && udid.length() > 0) {
			builder.append(udid);
		} else {
			builder.append("unknown udid");
		}

		this.cachedAgentString = builder.toString();

		return this.cachedAgentString;
	}


}
