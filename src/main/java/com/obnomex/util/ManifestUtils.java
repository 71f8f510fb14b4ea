/*
 * Asks the PackageManager whether an activity is declared for this app.
 */
package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks against the app's manifest.
 */
public final class ManifestUtils {

	/** True if the activity class is declared in the manifest of the context's package. */
	public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
		try {
			// getActivityInfo throws NameNotFoundException for a component the manifest does not
			// declare, and that is the only exception turned into false. Flags 0 ask for no extra
			// data.
			context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
