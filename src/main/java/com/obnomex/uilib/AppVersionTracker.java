/*
 * Records the installed app's version code and a running launch count in the private preferences
 * file rpspstore, under the keys lpvc and pcinvc. This happens only when trackLaunch is called
 * while the static flag enabled is true. The new count is also kept in launchCount for the rest of
 * the process.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

public final class AppVersionTracker {

    private static boolean enabled = false;
    private static boolean launchTracked = false;
    private static boolean firstRun = true;
    private static long timestamp = 0;
    private static int count = 0;
    private static int minVersion = Integer.MAX_VALUE;
    private static int lastVersion = 0;
    private static int launchCount = 0;

    /**
     * Reads the versionCode of this app's own package. Any exception thrown by the lookup is
     * swallowed, and the method then returns 0.
     */
    private static int getVersionCode(final Context context) {
        int versionCode = 0;

        try {
            final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (final Throwable e) {
        }

        return versionCode;
    }

    /**
     * Does nothing unless enabled is true. Otherwise it stores the current version code, then
     * reads the stored count (0 when absent), adds one and writes it back. So the first tracked
     * launch stores 1 and the third stores 3.
     */
    public static void trackLaunch(final Activity activity) {
        if (enabled) {
            final int appVersionCode = getVersionCode(activity);
            putPref(activity, "lpvc", appVersionCode);

            launchTracked = true;

            final SharedPreferences sharedPreferences = activity.getSharedPreferences("rpspstore", Context.MODE_PRIVATE);
            final int prevCount = sharedPreferences.getInt("pcinvc", 0);
            final int newCount = prevCount + 1;
            launchCount = newCount;
            putPref(activity, "pcinvc", newCount);
        }
    }

    /**
     * Each call opens its own editor and commits it synchronously on the calling thread, so
     * trackLaunch makes two separate writes.
     */
    private static void putPref(final Context context, final String keyName, final int intVal) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(keyName, intVal);

        editor.commit();
    }

}
